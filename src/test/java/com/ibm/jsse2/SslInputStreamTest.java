/*
 * Tests SslInputStream over an SslConnection whose input is a byte array of ready-made records.
 * Application data is read through and a warning alert is passed over, while close_notify ends the
 * stream. A fatal alert, or a corrupt header once it is reached, gives an IOException. record
 * builds each record and stream chains them, and closing the stream writes close_notify to the
 * connection's output.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

// Socket input: SslInputStream reading the records of an SslConnection.
class SslInputStreamTest {

    private static final byte[] CLOSE_NOTIFY = record(21, new byte[] { 1, 0 });

    private static byte[] record(int type, byte[] body) {
        byte[] r = new byte[5 + body.length];
        r[0] = (byte) type;
        r[1] = 3;
        r[2] = 3;
        // Only the low length byte is set and r[3] stays 0, so a body can be at most 255 bytes.
        r[4] = (byte) body.length;
        System.arraycopy(body, 0, r, 5, body.length);
        return r;
    }

    private static byte[] data(String s) {
        return record(23, s.getBytes());
    }

    private static InputStream stream(byte[]... records) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] r : records) {
            all.write(r);
        }
        // A null output serves the tests that never write.
        return new SslInputStream(new SslConnection(new ByteArrayInputStream(all.toByteArray()), null));
    }

    @Test
    void recordsReadAsTheirDataUntilCloseNotify() throws Exception {
        byte[] warning = record(21, new byte[] { 1, 90 });
        InputStream in = stream(data("hello"), warning, data(" world"), CLOSE_NOTIFY);
        assertEquals("hello world", new String(in.readAllBytes()));
        assertEquals(-1, in.read());
    }

    @Test
    void availableAndSkip() throws Exception {
        InputStream in = stream(data("hello"));
        // Nothing is buffered before the first read, so this gives 0; after 'h', the four bytes
        // left in the record are available.
        assertEquals(0, in.available());
        assertEquals('h', in.read());
        assertEquals(4, in.available());
        // This skips 'e' and 'l', which leaves the second 'l'.
        assertEquals(2, in.skip(2));
        assertEquals('l', in.read());
    }

    @Test
    void fatalAlertsAndCorruptRecordsFail() throws Exception {
        assertThrows(IOException.class, stream(record(21, new byte[] { 2, 40 }), data("x"))::read);

        byte[] badVersion = data("x");
        badVersion[1] = 5;
        InputStream in = stream(data("a"), badVersion);
        assertEquals('a', in.read());
        assertThrows(IOException.class, in::read);
    }

    @Test
    void closeSendsCloseNotify() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SslInputStream(new SslConnection(new ByteArrayInputStream(new byte[0]), out)).close();
        assertArrayEquals(CLOSE_NOTIFY, out.toByteArray());
    }
}
