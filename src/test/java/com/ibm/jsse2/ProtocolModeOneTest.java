/*
 * Sets the protocolMode system property to 1 before the classes load, and checks that this mode
 * narrows what is offered. The default suites are two ECDSA GCM suites, a list built from an RSA
 * suite is refused, and a client hello lists two curves. A certificate request for ECDSA offers
 * one certificate type.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtocolModeOneTest {

    static {
        System.setProperty("com.ibm.jsse2.protocolMode", "1");
    }

    /**
     * Strongest first: the 256-bit suite, then the 128-bit one, the order getSuiteNames must
     * return.
     */
    private static final String[] SUITE_B = { "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" };

    @Test
    void onlyEcdsaGcmSuitesOnTwoCurves() throws Exception {
        assertArrayEquals(SUITE_B, CipherSuiteList.getDefaultSuites().getSuiteNames());
        assertThrows(IllegalArgumentException.class,
                () -> new CipherSuiteList(CipherSuite.forName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")));

        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(), ProtocolVersion.TLS12,
                new SessionId(new byte[0]), new CipherSuiteList(new String[] { SUITE_B[1] }));
        ByteArrayOutputStream extensions = new ByteArrayOutputStream();
        // The expected bytes are: block length 16, extension 10 of length 6 with a list of 4
        // holding curves 23 and 24, then extension 11 of length 2 holding one format, 0.
        hello.extensions.write(new HandshakeOutputStream(extensions));
        // the curves secp256r1 and secp384r1, then the uncompressed point format
        assertArrayEquals(new byte[] { 0, 16, 0, 10, 0, 6, 0, 4, 0, 23, 0, 24, 0, 11, 0, 2, 1, 0 }, extensions.toByteArray());

        HandshakeMessage.CertificateRequest request = new HandshakeMessage.CertificateRequest(
                new X509Certificate[0], CipherSuite.AuthType.A_ECDSA,
                List.of(SignatureAndHashAlgorithm.valueOf(4, 3, 0)), ProtocolVersion.TLS12);
        // A single type byte, 64, the ECDSA signing certificate type.
        assertArrayEquals(new byte[] { 64 }, request.certificateTypes);
    }
}
