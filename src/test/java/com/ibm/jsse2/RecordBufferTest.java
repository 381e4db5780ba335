/*
 * Sends handshake messages out as stream records through RecordBuffer and reads them back with
 * RecordLayer. send sets the hash sink and the record version, then writes the message into the
 * buffer. writeMessage then closes the record under the given state and cipher, and flushRecord
 * writes it out as bytes. hash is an instance field, and JUnit makes a new instance per test by
 * default, so it holds only the messages sent in that test.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// Stream-side records: RecordBuffer out, RecordLayer back in.
class RecordBufferTest {

    /**
     * Type 14 with a zero three-byte length, the whole encoding of ServerHelloDone.
     */
    private static final byte[] HELLO_DONE = { 14, 0, 0, 0 };

    private final HandshakeHash hash = new HandshakeHash();

    private byte[] send(HandshakeMessage message, ProtocolVersion recordVersion, CipherState state,
            RecordCipher cipher) throws Exception {
        // Content type 22 marks handshake records.
        RecordBuffer records = new RecordBuffer((byte) 22);
        records.setSink(hash);
        records.setRecordVersion(recordVersion);
        message.write(new HandshakeOutputStream(records));
        records.writeMessage(state, cipher);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        records.flushRecord(out, false, null);
        return out.toByteArray();
    }

    @Test
    void handshakeMessageGoesOutAsOneHashedRecord() throws Exception {
        byte[] record = send(new HandshakeMessage.ServerHelloDone(), ProtocolVersion.TLS10,
                MacCalculator.instance, RecordCipher.NULL);
        // The record version requested is TLS 1.0, yet the asserted header carries 3.3. The null
        // cipher leaves the four message bytes unchanged after the five-byte header.
        assertArrayEquals(new byte[] { 22, 3, 3, 0, 4, 14, 0, 0, 0 }, record);
        // The hash receives the message bytes only, not the record header.
        assertArrayEquals(HELLO_DONE, hash.getAllHandshakeMessages());
    }

    @Test
    void encryptedRecordsCarryTheirNonceAndReadBack() throws Exception {
        ProtocolVersion v = ProtocolVersion.TLS12;
        // Both sends share one write state, so the second record gets the next sequence number.
        CipherState writeState = new CipherState(v);
        RecordCipher encrypt = RecordEngineTest.cipher(CipherSuite.B_AES_128_GCM, v, true);
        // A GCM record body is 28 bytes: an 8-byte explicit nonce, the 4 message bytes and a
        // 16-byte tag.
        byte[] first = send(new HandshakeMessage.ServerHelloDone(), v, writeState, encrypt);
        byte[] second = send(new HandshakeMessage.HelloRequest(), v, writeState, encrypt);
        // the nonces are the sequence numbers
        assertArrayEquals(new byte[] { 22, 3, 3, 0, 8 + 4 + 16, 0, 0, 0, 0, 0, 0, 0, 0 }, Arrays.copyOf(first, 13));
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }, Arrays.copyOfRange(second, 5, 13));
        // 5 + 8 + 4 + 16 = 33 bytes in all.
        assertEquals(5 + 8 + 4 + 16, first.length);

        RecordLayer layer = new RecordLayer();
        // The read side uses its own fresh state, so records must be decrypted in the order they
        // were written for the sequence numbers to match.
        CipherState readState = new CipherState(v);
        RecordCipher decrypt = RecordEngineTest.cipher(CipherSuite.B_AES_128_GCM, v, false);
        layer.read(new ByteArrayInputStream(first), null);
        layer.decrypt(readState, decrypt);
        assertEquals(22, layer.getContentType());
        assertArrayEquals(HELLO_DONE, layer.readAllBytes());
        layer.read(new ByteArrayInputStream(second), null);
        layer.decrypt(readState, decrypt);
        // HelloRequest is type 0 with a zero length, four zero bytes.
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, layer.readAllBytes());

        // CBC at TLS 1.1: a random first block, then the message padded to a block
        ProtocolVersion v11 = ProtocolVersion.TLS11;
        byte[] cbc = send(new HandshakeMessage.ServerHelloDone(), v11, new CipherState(v11),
                RecordEngineTest.cipher(CipherSuite.B_AES_128, v11, true));
        // 37 bytes: the 5-byte header, a 16-byte random first block, and one 16-byte block holding
        // the padded 4-byte message.
        assertEquals(5 + 16 + 16, cbc.length);
        layer.read(new ByteArrayInputStream(cbc), null);
        layer.decrypt(new CipherState(v11), RecordEngineTest.cipher(CipherSuite.B_AES_128, v11, false));
        assertArrayEquals(HELLO_DONE, layer.readAllBytes());
    }

    @Test
    void clientHelloGoesOutInSsl20FormAndReadsBackAsTls() throws Exception {
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(),
                ProtocolVersion.TLS12, new SessionId(new byte[0]), new CipherSuiteList(
                        new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                            "SSL_RSA_WITH_3DES_EDE_CBC_SHA" }));
        // Setting the record version to the SSL 2.0 hello makes the client hello go out in the SSL
        // 2.0 format.
        byte[] v2 = send(hello, ProtocolVersion.SSL20Hello, MacCalculator.instance, RecordCipher.NULL);
        // 55 = a two-byte header with the high bit set, plus 53 bytes of message.
        assertEquals(55, v2.length);
        // only 0x00 0x0A has an SSL 2.0 kind: 0xC0 0x04 is not mapped by its low byte
        assertArrayEquals(new byte[] { (byte) 0x80, 53, 1, 3, 3, 0, 12, 0, 0, 0, 32,
                0, 0, 0x2F, 0, (byte) 0xC0, 0x04, 0, 0, 0x0A, 7, 0, (byte) 0xC0 }, Arrays.copyOf(v2, 23));
        assertArrayEquals(hello.random.randomBytes, Arrays.copyOfRange(v2, 23, 55));
        // The hash receives the message without its two-byte SSL 2.0 header.
        assertArrayEquals(Arrays.copyOfRange(v2, 2, 55), hash.getAllHandshakeMessages());

        // specs starting with 0 become suites, the challenge the random
        RecordLayer layer = new RecordLayer();
        layer.read(new ByteArrayInputStream(v2), null);
        assertEquals(22, layer.getContentType());
        HandshakeInputStream in = new HandshakeInputStream(layer);
        assertEquals(1, in.getInt8());
        // The converted record reads as a TLS handshake: type 1, then a three-byte length that the
        // ClientHello constructor is given.
        HandshakeMessage.ClientHello back = new HandshakeMessage.ClientHello(in, in.getInt24());
        assertEquals(ProtocolVersion.TLS12, back.protocolVersion);
        assertArrayEquals(hello.random.randomBytes, back.random.randomBytes);
        // Only the three specs starting with 0 become suites, so the extra SSL 2.0 spec drops out
        // and the suites match the original list.
        assertEquals(hello.getCipherSuites().getSuites(), back.getCipherSuites().getSuites());
        // The converted record is consumed in full by the parse.
        assertEquals(0, layer.available());
    }
}
