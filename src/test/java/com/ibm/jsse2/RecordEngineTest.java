/*
 * Tests the engine's record layer. RecordWriter frames bytes as records, either straight to the
 * connection's sink or into a network ByteBuffer, and RecordInput measures, reads, decrypts and
 * hands out incoming records. writeData writes DATA as application data, and readData runs
 * getRecordLength, readRecord and decryptRecord over each record; together they make the round
 * trip that the cipher tests use. All writers and inputs share one ConnectionState whose sink
 * appends to sent, where the tests check what went out.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

// Engine-side records: RecordWriter into the sink and network buffer, RecordInput back out.
class RecordEngineTest {

    /**
     * Each byte equals its index, 0 to 99, so data that is shifted, cut or reordered no longer
     * matches.
     */
    private static final byte[] DATA = new byte[100];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) i;
        }
    }

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * The sink appends each written range to sent, and JUnit makes a new instance per test, so
     * sent starts empty in each test.
     */
    private final ConnectionState connection = new ConnectionState((b, off, len) -> sent.write(b, off, len));

    // a record cipher with a zero key (and IV)
    static RecordCipher cipher(CipherSuite.BulkCipher bulk, ProtocolVersion version, boolean encrypt)
            throws Exception {
        // Separate calls give equal key and IV bytes, so an encrypting cipher and a decrypting
        // cipher pair up.
        return new RecordCipher(bulk, version, new SecretKeySpec(new byte[bulk.keySize], bulk.algorithm),
                new byte[bulk.ivSize], new SecureRandom(), encrypt);
    }

    // an SSL 2.0 CLIENT-HELLO with one cipher spec and the challenge 1..16
    static byte[] v2Hello(int major, int minor) {
        byte[] hello = new byte[30];
        // A two-byte length with the high bit set says 28 bytes follow, 30 in all; the fields then
        // announce 3 bytes of cipher specs, no session id and a 16-byte challenge.
        byte[] head = { (byte) 0x80, 28, 1, (byte) major, (byte) minor, 0, 3, 0, 0, 0, 16, 0, 0, 0x2F };
        System.arraycopy(head, 0, hello, 0, head.length);
        for (int i = 0; i < 16; i++) {
            hello[14 + i] = (byte) (i + 1);
        }
        return hello;
    }

    private ByteBuffer writeData(ProtocolVersion version, CipherState state, RecordCipher cipher) throws Exception {
        RecordWriter writer = new RecordWriter((byte) 23, connection);
        writer.setVersion(version);
        ByteBuffer net = ByteBuffer.allocate(1024);
        ByteBuffer[] sources = { ByteBuffer.wrap(DATA, 0, 40), ByteBuffer.wrap(DATA, 40, 60) };
        writer.writeRecords(new OutgoingData(sources, net), state, cipher);
        return net.flip();
    }

    private byte[] readData(ByteBuffer net, ProtocolVersion version, RecordCipher cipher) throws Exception {
        RecordInput input = new RecordInput(connection);
        input.headerSeen = true; // as after the handshake
        CipherState state = new CipherState(version);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        while (net.hasRemaining()) {
            input.getRecordLength(net);
            ByteBuffer text = input.decryptRecord(state, cipher, input.readRecord(net));
            byte[] b = new byte[text.remaining()];
            text.get(b);
            plain.write(b);
        }
        return plain.toByteArray();
    }

    @Test
    void alertGoesToTheSink() throws Exception {
        RecordWriter alert = new RecordWriter((byte) 21, connection);
        alert.write(2);
        alert.write(40);
        // The record goes to the sink rather than to a network buffer, and with no setVersion call
        // the header carries version 3,3.
        alert.sendRecord(MacCalculator.instance, RecordCipher.NULL);
        assertArrayEquals(new byte[] { 21, 3, 3, 0, 2, 2, 40 }, sent.toByteArray());
    }

    @Test
    void applicationDataBecomesRecordsInTheNetworkBuffer() throws Exception {
        // With MacCalculator.instance as the state nothing reaches the network buffer, while the
        // fresh CipherState below gives one record.
        assertEquals(0, writeData(ProtocolVersion.TLS12, MacCalculator.instance, RecordCipher.NULL).remaining());

        ByteBuffer net = writeData(ProtocolVersion.TLS12, new CipherState(), RecordCipher.NULL);
        assertEquals(ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 100 }), net.slice(0, 5));
        assertEquals(ByteBuffer.wrap(DATA), net.slice(5, 100));
        assertEquals(105, net.remaining());

        // CBC at TLS 1.0: 1 byte, then 99, each padded to whole blocks
        ProtocolVersion tls10 = ProtocolVersion.TLS10;
        net = writeData(tls10, new CipherState(tls10), cipher(CipherSuite.B_AES_128, tls10, true));
        assertEquals(ByteBuffer.wrap(new byte[] { 23, 3, 1, 0, 16 }), net.slice(0, 5));
        // The second header starts at 21 = 5 + 16, just past the first record's single block, and
        // 112 is seven 16-byte blocks.
        assertEquals(ByteBuffer.wrap(new byte[] { 23, 3, 1, 0, 112 }), net.slice(21, 5));
        assertEquals(21 + 5 + 112, net.remaining());
    }

    @Test
    void recordLengthComesFromTheHeader() throws Exception {
        RecordInput input = new RecordInput(connection);
        // Four bytes fall short of the five-byte header, so the length is not yet known and -1
        // comes back.
        assertEquals(-1, input.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 3, 3, 0 })));
        assertEquals(30, input.getRecordLength(ByteBuffer.wrap(v2Hello(3, 1))));
        assertThrows(SSLException.class,
                () -> input.getRecordLength(ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 1 })));
        assertEquals(5 + 300, input.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 3, 3, 1, 44 })));
    }

    @Test
    void handshakeGoesThroughTheRecordLayerAndDataIsHandedOut() throws Exception {
        ByteBuffer net = ByteBuffer.wrap(new byte[] { 22, 3, 3, 0, 4, 14, 0, 0, 0, 23, 3, 3, 0, 2, 'h', 'i' });
        RecordInput input = new RecordInput(connection);
        assertEquals(9, input.getRecordLength(net));
        // The handshake record stays inside the input and readRecord returns an empty buffer;
        // decryptRecord with null then exposes it through getContentType and readAllBytes.
        assertEquals(0, input.readRecord(net).remaining());
        input.decryptRecord(MacCalculator.instance, RecordCipher.NULL, null);
        assertEquals(22, input.getContentType());
        assertArrayEquals(new byte[] { 14, 0, 0, 0 }, input.readAllBytes());

        assertEquals(ByteBuffer.wrap(new byte[] { 'h', 'i' }), input.readRecord(net));
        assertFalse(net.hasRemaining());
    }

    @Test
    void ssl20HellosAreTakenInOrRefused() throws Exception {
        // the challenge right-aligned in the random, the spec as a suite, null compression
        RecordInput input = new RecordInput(connection);
        input.readRecord(ByteBuffer.wrap(v2Hello(3, 1)));
        input.decryptRecord(MacCalculator.instance, RecordCipher.NULL, null);
        byte[] expected = new byte[4 + 41];
        byte[] head = { 1, 0, 0, 41, 3, 1 };
        System.arraycopy(head, 0, expected, 0, head.length);
        // The challenge ends the 32-byte random at offsets 6 to 37, so it starts at 6 + 16 = 22
        // and the first 16 random bytes stay zero.
        System.arraycopy(v2Hello(3, 1), 14, expected, 6 + 16, 16);
        // From offset 38 come an empty session id, a 2-byte suite list holding the spec's last two
        // bytes, and one compression method, 0; 38 + 7 = 45 = 4 + 41.
        byte[] tail = { 0, 0, 2, 0, 0x2F, 1, 0 };
        System.arraycopy(tail, 0, expected, 38, tail.length);
        assertEquals(22, input.getContentType());
        assertArrayEquals(expected, input.readAllBytes());

        // an SSL 2.0-only client gets an SSL 2.0 error
        RecordInput old = new RecordInput(connection);
        // readRecord throws, and it has already written a three-byte SSL 2.0 message behind a
        // two-byte header to the sink.
        assertThrows(SSLException.class, () -> old.readRecord(ByteBuffer.wrap(v2Hello(0, 2))));
        assertArrayEquals(new byte[] { (byte) 0x80, 3, 0, 0, 1 }, sent.toByteArray());

        // the requested range of the array goes to the sink
        sent.reset();
        old.writeBytes(null, new byte[] { 9, 1, 2 }, 1, 2);
        assertArrayEquals(new byte[] { 1, 2 }, sent.toByteArray());
    }

    @Test
    void encryptedRecordsDecryptToTheirData() throws Exception {
        // TLS 1.0: two chained CBC records; TLS 1.1: an explicit first block; TLS 1.2: GCM
        Object[][] cases = {
            { ProtocolVersion.TLS10, CipherSuite.B_AES_128 },
            { ProtocolVersion.TLS11, CipherSuite.B_3DES },
            { ProtocolVersion.TLS12, CipherSuite.B_AES_128_GCM },
        };
        for (Object[] c : cases) {
            ProtocolVersion v = (ProtocolVersion) c[0];
            CipherSuite.BulkCipher bulk = (CipherSuite.BulkCipher) c[1];
            ByteBuffer net = writeData(v, new CipherState(v), cipher(bulk, v, true));
            assertArrayEquals(DATA, readData(net, v, cipher(bulk, v, false)), v.name);
        }
    }

    @Test
    void macHeaderCarriesSequenceNumberTypeVersionAndLength() {
        CipherState tls = new CipherState(ProtocolVersion.TLS12);
        tls.getHeaderBytes((byte) 22, 4);
        // The call above used sequence number 0, so this one carries 1: eight sequence bytes, the
        // type, version 3,3, and 258 as the bytes 1 and 2.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 23, 3, 3, 1, 2 }, tls.getHeaderBytes((byte) 23, 258));
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 23, 1, 2 },
                new CipherState(ProtocolVersion.SSL30).getHeaderBytes((byte) 23, 258));
    }

    @Test
    void changedRecordsFailWithBadPadding() throws Exception {
        ProtocolVersion v = ProtocolVersion.TLS12;
        ByteBuffer gcm = writeData(v, new CipherState(v), cipher(CipherSuite.B_AES_128_GCM, v, true));
        // Offset 20 lies in the record body past the 5-byte header, so the changed record fails to
        // decrypt.
        gcm.put(20, (byte) (gcm.get(20) ^ 1));
        assertThrows(BadPaddingException.class,
                () -> readData(gcm, v, cipher(CipherSuite.B_AES_128_GCM, v, false)));

        // a flipped bit in the last byte of the next to last block changes the padding length
        ByteBuffer cbc = writeData(v, new CipherState(v), cipher(CipherSuite.B_AES_128, v, true));
        // The last 16-byte block starts at limit - 16, so limit - 17 is the final byte of the
        // block before it.
        int i = cbc.limit() - 17;
        cbc.put(i, (byte) (cbc.get(i) ^ 1));
        assertThrows(BadPaddingException.class,
                () -> readData(cbc, v, cipher(CipherSuite.B_AES_128, v, false)));
    }
}
