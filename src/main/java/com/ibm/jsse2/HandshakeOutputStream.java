/*
 * Encodes handshake fields onto the wrapped stream, most significant byte first, with each vector
 * preceded by its length.
 */
package com.ibm.jsse2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Writes the big-endian integers and length-prefixed vectors of handshake messages.
 */
final class HandshakeOutputStream extends FilterOutputStream {

    HandshakeOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * FilterOutputStream would write an array one byte at a time; this passes the whole range
     * through in one call.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    void putInt8(int i) throws IOException {
        write(i);
    }

    void putInt16(int i) throws IOException {
        // write(int) keeps only the low 8 bits, so putInt16(0x12345) emits 0x23, 0x45; a length
        // too big for its prefix is cut, not refused.
        putInt8(i >> 8);
        putInt8(i);
    }

    void putInt24(int i) throws IOException {
        putInt8(i >> 16);
        putInt16(i);
    }

    void putBytes8(byte[] b) throws IOException {
        putInt8(b.length);
        write(b);
    }

    void putBytes16(byte[] b) throws IOException {
        putInt16(b.length);
        write(b);
    }

    void putBytes24(byte[] b) throws IOException {
        putInt24(b.length);
        write(b);
    }
}
