/*
 * Record bytes reach a sink through one array write.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * Where finished records go.
 */
interface RecordSink {

    void write(byte[] b, int off, int len) throws IOException;

    default void write(ByteBuffer records) throws IOException {
        // Copies position to limit, leaving the buffer's position at its limit.
        byte[] b = new byte[records.remaining()];
        records.get(b);
        write(b, 0, b.length);
    }
}
