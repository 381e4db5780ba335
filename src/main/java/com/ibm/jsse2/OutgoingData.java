package com.ibm.jsse2;

import java.nio.ByteBuffer;

/*
 * Application data waiting to be sent, taken from a list of source buffers,
 * and the network buffer that its records are written into.
 */
final class OutgoingData {

    private final ByteBuffer[] sources;
    private int index;
    final ByteBuffer buffer;

    OutgoingData(ByteBuffer[] sources, ByteBuffer buffer) {
        this.sources = sources;
        this.buffer = buffer;
    }

    int remaining() {
        int n = 0;
        for (int i = index; i < sources.length; i++) {
            n += sources[i].remaining();
        }
        return n;
    }

    // copies length bytes of data into the buffer at its position
    void transfer(int length) {
        while (length > 0) {
            advance();
            ByteBuffer source = sources[index];
            int n = Math.min(length, source.remaining());
            ByteBuffer part = source.duplicate();
            part.limit(part.position() + n);
            buffer.put(part);
            source.position(source.position() + n);
            length -= n;
        }
    }

    // steps past the sources that are used up
    void advance() {
        while (index < sources.length && !sources[index].hasRemaining()) {
            index++;
        }
    }
}
