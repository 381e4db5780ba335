/*
 * Creates or reads the 32-byte hello random; the same array is written back unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/*
 * The 32 random bytes of a hello: the time in seconds, then 28 random bytes.
 */
final class HandshakeRandom {

    final byte[] randomBytes;

    HandshakeRandom(SecureRandom generator) {
        randomBytes = new byte[32];
        generator.nextBytes(randomBytes);
        // The cast keeps the low 32 bits of the seconds count, and the big-endian writes overwrite
        // the first four generated bytes.
        int time = (int) (System.currentTimeMillis() / 1000);
        randomBytes[0] = (byte) (time >> 24);
        randomBytes[1] = (byte) (time >> 16);
        randomBytes[2] = (byte) (time >> 8);
        randomBytes[3] = (byte) time;
    }

    HandshakeRandom(HandshakeInputStream in) throws IOException {
        // Exactly 32 bytes are read; fewer throw SSLProtocolException.
        randomBytes = in.readFully(32);
    }

    void write(HandshakeOutputStream out) throws IOException {
        out.write(randomBytes);
    }

    void print(PrintStream out) {
        Debug.println(out, "random", randomBytes);
    }
}
