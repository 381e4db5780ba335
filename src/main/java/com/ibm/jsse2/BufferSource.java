/*
 * Lets stream-based parsers read a ByteBuffer; the buffer's position is the only state.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/*
 * An input stream over the remaining bytes of a buffer; reading moves the
 * buffer's position.
 */
final class BufferSource extends InputStream {

    private final ByteBuffer buffer;

    BufferSource(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // The mask turns a signed byte into 0 to 255, so a data byte 0xFF is not mistaken for the
        // end marker -1.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}
