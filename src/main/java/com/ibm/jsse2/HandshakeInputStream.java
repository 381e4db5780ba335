/*
 * Decodes handshake fields from the wrapped stream, treating a premature end as a protocol error
 * instead of returning -1 or a short array. Multi-byte integers are built from single bytes, most
 * significant first.
 */
package com.ibm.jsse2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/*
 * Reads the big-endian integers and length-prefixed vectors of handshake messages.
 */
final class HandshakeInputStream extends FilterInputStream {

    HandshakeInputStream(InputStream in) {
        super(in);
    }

    int getInt8() throws IOException {
        int b = read();
        if (b < 0) {
            throw new SSLProtocolException("Handshake message is too short");
        }
        return b;
    }

    int getInt16() throws IOException {
        // Java evaluates the left operand first, so the first byte read becomes the high one: 0x01
        // then 0x02 give 0x0102.
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        return (getInt8() << 16) | getInt16();
    }

    byte[] getBytes8() throws IOException {
        return readFully(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return readFully(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return readFully(getInt24());
    }

    byte[] readFully(int length) throws IOException {
        // readNBytes stops only at the requested count or at end of stream, so a shorter array
        // means the stream ended early.
        byte[] b = readNBytes(length);
        if (b.length != length) {
            throw new SSLProtocolException("Handshake message is too short");
        }
        return b;
    }
}
