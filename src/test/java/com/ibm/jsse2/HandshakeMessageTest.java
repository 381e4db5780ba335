/*
 * Writes each handshake message through HandshakeOutputStream and parses the bytes back through
 * HandshakeInputStream, as a peer would. encode runs a message's write method into a byte array.
 * body then reads the one-byte type and the three-byte length, asserts that the length covers
 * exactly the rest, and returns the stream positioned at the message body. The keys and the two CA
 * certificates are made once in setUp and shared. The signing tests also show that a changed input
 * no longer verifies.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.DHServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ECDHEServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.Finished;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// The handshake messages, each written and read back as the peer would read it.
class HandshakeMessageTest {

    private static final ProtocolVersion TLS12 = ProtocolVersion.TLS12;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The first two arguments are the TLS 1.2 hash and signature codes: 4 for SHA-256, with 1 for
     * RSA or 3 for ECDSA. They appear on the wire as 0401 and 0403.
     */
    private static final SignatureAndHashAlgorithm SHA256_RSA = SignatureAndHashAlgorithm.valueOf(4, 1, 1);
    private static final SignatureAndHashAlgorithm SHA256_ECDSA = SignatureAndHashAlgorithm.valueOf(4, 3, 2);
    /**
     * Order matters: the signature algorithms extension writes them in this order, and the
     * certificate request test compares the parsed list by equality.
     */
    private static final List<SignatureAndHashAlgorithm> LOCAL_ALGORITHMS = List.of(SHA256_RSA, SHA256_ECDSA);

    private static KeyPair rsa;
    private static KeyPair ec;
    // two self-signed EC certificates, "CN=Test CA One" and "CN=Test CA Two"
    private static X509Certificate[] cas;

    @BeforeAll
    static void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ec = generator.generateKeyPair();
        // The resource is looked up next to this test class on the classpath, and the certificate
        // tests expect it to hold exactly two certificates.
        try (InputStream in = HandshakeMessageTest.class.getResourceAsStream("ca-certs.pem")) {
            cas = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
    }

    @Test
    void clientHelloParsesBackWithItsExtensions() throws Exception {
        CipherSuiteList suites = new CipherSuiteList(
                new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA" });
        ClientHello hello = new ClientHello(RANDOM, TLS12, new SessionId(new byte[0]), suites);
        hello.addServerNameExtension(List.of(new SNIHostName("example.com")));
        hello.addSignatureAlgorithmsExtension(LOCAL_ALGORITHMS);
        byte[] encoded = encode(hello::write);

        HandshakeInputStream in = body(encoded, HandshakeMessage.CLIENT_HELLO);
        // The length passed is the body length, because body has already consumed the four header
        // bytes.
        ClientHello parsed = new ClientHello(in, encoded.length - 4);
        // Reading -1 shows the parser consumed exactly the body, no more and no less.
        assertEquals(-1, in.read());
        assertSame(TLS12, parsed.protocolVersion);
        assertArrayEquals(hello.random.randomBytes, parsed.random.randomBytes);
        assertEquals(0, parsed.sessionId.length());
        assertArrayEquals(suites.getSuiteNames(), parsed.getCipherSuites().getSuiteNames());
        assertArrayEquals(new byte[] { 0 }, parsed.compressionMethods);
        // the ECDHE suite brings the curves (23, 24, 25) and the point formats (uncompressed)
        String extensions = "0030"
                + "000a0008" + "0006" + "001700180019"
                + "000b0002" + "0100"
                + "00000010" + "000e" + "00" + "000b" + "6578616d706c652e636f6d"
                + "000d0006" + "0004" + "0401" + "0403";
        // 0x30 = 48 bytes: 12 for the curves, 6 for the point formats, 20 for the server name
        // (list of 14, name type 0, name of 11 bytes) and 10 for the signature algorithms. The two
        // extensions the constructor adds for the ECDHE suite come before the two added
        // afterwards.
        assertEquals(extensions, hex(encode(hello.extensions::write)));
        // The parsed extensions re-encode to the same bytes, so the parse kept both the values and
        // the order.
        assertEquals(extensions, hex(encode(parsed.extensions::write)));
    }

    @Test
    void serverHelloParsesBack() throws Exception {
        ServerHello hello = new ServerHello();
        hello.protocolVersion = TLS12;
        hello.random = new HandshakeRandom(RANDOM);
        byte[] id = new byte[32];
        RANDOM.nextBytes(id);
        hello.sessionId = new SessionId(id);
        hello.cipherSuite = CipherSuite.forName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        hello.extensions.add(ExtensionType.DEFAULT);
        byte[] encoded = encode(hello::write);

        HandshakeInputStream in = body(encoded, HandshakeMessage.SERVER_HELLO);
        ServerHello parsed = new ServerHello(in, encoded.length - 4);
        assertEquals(-1, in.read());
        assertSame(TLS12, parsed.protocolVersion);
        assertArrayEquals(hello.random.randomBytes, parsed.random.randomBytes);
        assertArrayEquals(id, parsed.sessionId.getId());
        assertSame(hello.cipherSuite, parsed.cipherSuite);
        assertEquals(0, parsed.compressionMethod);
        // The re-encoded block is 6 bytes holding one extension, type 0x000b with the two bytes 01
        // 00, the same point-format bytes the client hello carries.
        assertEquals("0006000b00020100", hex(encode(parsed.extensions::write)));
    }

    @Test
    void emptyMessagesAreTheirHeaderAlone() throws Exception {
        // Type 0 and type 0x0e (14) each have a zero three-byte length and no body.
        assertEquals("00000000", hex(encode(new HelloRequest()::write)));
        assertEquals("0e000000", hex(encode(new ServerHelloDone()::write)));
    }

    @Test
    void certificateMessageWritesEachCertificateWithItsLength() throws Exception {
        HandshakeInputStream in = body(encode(new CertificateMessage(cas)::write), HandshakeMessage.CERTIFICATE);
        // The outer three-byte length counts everything after itself. Each certificate then
        // follows with its own three-byte length, in array order.
        assertEquals(in.available() - 3, in.getInt24());
        assertArrayEquals(cas[0].getEncoded(), in.getBytes24());
        assertArrayEquals(cas[1].getEncoded(), in.getBytes24());
        assertEquals(-1, in.read());
    }

    @Test
    void certificateRequestParsesBackAtTls12() throws Exception {
        CertificateRequest request = new CertificateRequest(cas, CipherSuite.AuthType.A_RSA, LOCAL_ALGORITHMS, TLS12);
        HandshakeInputStream in = body(encode(request::write), HandshakeMessage.CERTIFICATE_REQUEST);
        // Parsing at TLS 1.2 reads the certificate types, then the signature algorithms, then the
        // distinguished names.
        CertificateRequest parsed = new CertificateRequest(in, TLS12);
        assertEquals(-1, in.read());
        assertArrayEquals(new byte[] { 1, 2 }, parsed.certificateTypes);
        assertEquals(LOCAL_ALGORITHMS, List.copyOf(parsed.getSignatureAlgorithms()));
        // The names come back as the subjects of the two CAs, in array order.
        assertArrayEquals(new X500Principal[] { cas[0].getSubjectX500Principal(), cas[1].getSubjectX500Principal() },
                parsed.getDistinguishedNames());
    }

    @Test
    void certificateRequestRejectsMissingAlgorithmsAndBadLengths() {
        // An empty algorithm list is refused at TLS 1.2 as early as construction. The two streams
        // below are bodies with no header: the first gives an algorithm length that cannot be
        // whole two-byte pairs, the second gives a names length longer than the data present.
        assertThrows(SSLProtocolException.class,
                () -> new CertificateRequest(cas, CipherSuite.AuthType.A_RSA, List.of(), TLS12));
        // types {1}, then algorithms said to take 3 bytes
        assertThrows(SSLProtocolException.class, () -> new CertificateRequest(stream("0101" + "0003040104"), TLS12));
        // types {1}, algorithms {4,1}, then names said to take 5 bytes where the one name takes 3
        assertThrows(SSLProtocolException.class,
                () -> new CertificateRequest(stream("0101" + "00020401" + "0005" + "000130"), TLS12));
    }

    @ParameterizedTest
    @ValueSource(strings = { "RSA", "EC" })
    void certificateVerifySignsTheHandshakeMessages(String keyType) throws Exception {
        // Each run pairs a key type with its matching algorithm: RSA with 04 01 and EC with 04 03.
        KeyPair keys = keyType.equals("RSA") ? rsa : ec;
        SignatureAndHashAlgorithm algorithm = keyType.equals("RSA") ? SHA256_RSA : SHA256_ECDSA;
        HandshakeHash hash = new HandshakeHash();
        byte[] message = encode(new CertificateMessage(cas)::write);
        hash.update(message, 0, message.length);
        // The signature covers the hash state at this point, which holds one encoded Certificate
        // message.
        CertificateVerify verify = new CertificateVerify(TLS12, hash, keys.getPrivate(), null, RANDOM, algorithm);

        HandshakeInputStream in = body(encode(verify::write), HandshakeMessage.CERTIFICATE_VERIFY);
        // Parsing checks the received algorithm against LOCAL_ALGORITHMS.
        CertificateVerify parsed = new CertificateVerify(in, LOCAL_ALGORITHMS, TLS12);
        assertEquals(-1, in.read());
        assertEquals(algorithm, parsed.getSignatureAlgorithm());
        assertTrue(parsed.verify(TLS12, hash, keys.getPublic(), null));
        byte[] done = encode(new ServerHelloDone()::write);
        hash.update(done, 0, done.length);
        // Once another message is hashed, the same signature fails, so verify reads the hash's
        // current state and returns false rather than throwing.
        assertFalse(parsed.verify(TLS12, hash, keys.getPublic(), null));
    }

    /**
     * 02 01 is not in LOCAL_ALGORITHMS, which hold only 04 01 and 04 03, so the parse throws
     * SSLHandshakeException.
     */
    @Test
    void certificateVerifyRejectsAnAlgorithmNotOffered() {
        // SHA1withRSA, then an empty signature
        assertThrows(SSLHandshakeException.class,
                () -> new CertificateVerify(stream("0201" + "0000"), LOCAL_ALGORITHMS, TLS12));
    }

    @Test
    void anonymousDhParametersParseBack() throws Exception {
        DHParameters params = new DHParameters(2048, RANDOM);
        DHServerKeyExchange exchange = new DHServerKeyExchange(params, TLS12);
        HandshakeInputStream in = body(encode(exchange::write), HandshakeMessage.SERVER_KEY_EXCHANGE);
        // The unsigned message carries p, g and Ys, and they come back equal to the modulus, base
        // and public key of the parameters.
        DHServerKeyExchange parsed = new DHServerKeyExchange(in, TLS12, true);
        assertEquals(-1, in.read());
        assertEquals(params.getModulus(), parsed.getDhP());
        assertEquals(params.getBase(), parsed.getDhG());
        assertEquals(params.getPublicKey(), parsed.getDhYs());
    }

    @Test
    void signedDhParametersVerifyWithTheSigningKeyOnlyUnchanged() throws Exception {
        byte[] clientNonce = nonce();
        byte[] serverNonce = nonce();
        DHServerKeyExchange exchange = new DHServerKeyExchange(new DHParameters(2048, RANDOM), rsa.getPrivate(),
                clientNonce, serverNonce, RANDOM, SHA256_RSA, TLS12);
        byte[] encoded = encode(exchange::write);

        HandshakeInputStream in = body(encoded, HandshakeMessage.SERVER_KEY_EXCHANGE);
        // The constructor verifies while parsing, so returning normally means the signature
        // checked out.
        new DHServerKeyExchange(in, rsa.getPublic(), clientNonce, serverNonce, encoded.length - 4,
                LOCAL_ALGORITHMS, TLS12, false);
        assertEquals(-1, in.read());
        // The last byte lies in the signature, so flipping its low bit makes the same parse throw
        // SSLKeyException.
        encoded[encoded.length - 1] ^= 1;
        assertThrows(SSLKeyException.class,
                () -> new DHServerKeyExchange(body(encoded, HandshakeMessage.SERVER_KEY_EXCHANGE), rsa.getPublic(),
                        clientNonce, serverNonce, encoded.length - 4, LOCAL_ALGORITHMS, TLS12, false));
    }

    @Test
    void ecdheParametersNameTheCurveAndSignAnUncompressedPoint() throws Exception {
        byte[] clientNonce = nonce();
        byte[] serverNonce = nonce();
        ECDHEServerKeyExchange exchange = new ECDHEServerKeyExchange(new ECKeyPair("secp256r1", RANDOM),
                ec.getPrivate(), clientNonce, serverNonce, RANDOM, SHA256_ECDSA, TLS12);

        HandshakeInputStream in = body(encode(exchange::write), HandshakeMessage.SERVER_KEY_EXCHANGE);
        // 4 + 65 bytes: curve type 3 (named curve), curve id 0x0017 = 23, point length 0x41 = 65,
        // then the 65-byte point starting with 04, the uncompressed form.
        byte[] params = in.readNBytes(4 + 65);
        // named curve 23, then 65 bytes of point, the first 4
        assertEquals("03" + "0017" + "41" + "04", hex(params).substring(0, 10));
        // The hash and signature codes 4 and 3 come next, then the two-byte signature length and
        // the signature.
        assertEquals(4, in.getInt8());
        assertEquals(3, in.getInt8());
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(ec.getPublic());
        verifier.update(clientNonce);
        verifier.update(serverNonce);
        verifier.update(params);
        // The signature is checked with plain Java Signature over the client nonce, the server
        // nonce and the parameter bytes, in that order.
        assertTrue(verifier.verify(in.getBytes16()));
        assertEquals(-1, in.read());
    }

    @Test
    void ssl3FinishedVerifiesForItsOwnSideOnly() throws Exception {
        HandshakeHash hash = new HandshakeHash();
        byte[] messages = encode(new ServerHelloDone()::write);
        hash.update(messages, 0, messages.length);
        // A 48-byte master secret, the size the SSL 3.0 computation expects.
        byte[] secret = new byte[48];
        RANDOM.nextBytes(secret);
        SecretKey master = new SecretKeySpec(secret, "TlsMasterSecret");
        ProtocolVersion ssl3 = ProtocolVersion.SSL30;
        Finished client = new Finished(ssl3, hash, Finished.CLIENT_SIDE, master, null);
        Finished server = new Finished(ssl3, hash, Finished.SERVER_SIDE, master, null);

        // RFC 6101 5.6.9: MD5 then SHA of (master, pad2, hash(messages, sender, master, pad1))
        byte[] sender = { 0x43, 0x4C, 0x4E, 0x54 };
        // The MD5 half is 16 bytes and the SHA-1 half 20 bytes, 36 in all. The pad lengths 48 and
        // 40 are those of the cited section.
        assertEquals(hex(ssl3Hash("MD5", 48, messages, sender, secret)) + hex(ssl3Hash("SHA-1", 40, messages, sender, secret)),
                hex(client.getVerifyData()));
        // The server side uses a different sender value, so its verify data differs from the
        // client's.
        assertFalse(Arrays.equals(client.getVerifyData(), server.getVerifyData()));
        Finished parsed = new Finished(ssl3, body(encode(client::write), HandshakeMessage.FINISHED), null);
        assertTrue(parsed.verify(hash, Finished.CLIENT_SIDE, master));
        // A message parsed from the client's bytes verifies only for the client side.
        assertFalse(parsed.verify(hash, Finished.SERVER_SIDE, master));
    }

    /**
     * Computes inner = H(messages, sender, secret, pad1) of 0x36 bytes, then returns H(secret,
     * pad2, inner) with pad2 of 0x5c bytes. Each digest call resets the MessageDigest, so the same
     * instance serves both rounds.
     */
    private static byte[] ssl3Hash(String algorithm, int padLength, byte[] messages, byte[] sender, byte[] secret)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] pad1 = new byte[padLength];
        byte[] pad2 = new byte[padLength];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
        digest.update(messages);
        digest.update(sender);
        digest.update(secret);
        byte[] inner = digest.digest(pad1);
        digest.update(secret);
        digest.update(pad2);
        return digest.digest(inner);
    }

    /**
     * Lets each message's write method, and extensions.write, be passed to encode as a method
     * reference that may throw IOException.
     */
    private interface Writer {
        void write(HandshakeOutputStream out) throws IOException;
    }

    private static byte[] encode(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new HandshakeOutputStream(bytes));
        return bytes.toByteArray();
    }

    // the body of an encoded message, after checking its type and that its length is the rest
    private static HandshakeInputStream body(byte[] encoded, int type) throws IOException {
        HandshakeInputStream in = new HandshakeInputStream(new ByteArrayInputStream(encoded));
        assertEquals(type, in.getInt8());
        assertEquals(encoded.length - 4, in.getInt24());
        return in;
    }

    /**
     * Builds a headerless body from hex, for the tests that feed malformed input straight to a
     * parsing constructor.
     */
    private static HandshakeInputStream stream(String hex) {
        return new HandshakeInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * 32 random bytes, the size of a hello random, used as the client and server nonces that the
     * signatures cover.
     */
    private static byte[] nonce() {
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        return nonce;
    }
}
