/*
 * Supplies two helpers that DebugTraceTest shares: a client hello offering one ECDHE suite, and
 * the text RecordInput prints to System.out while reading one application data record. It checks
 * both helpers with tracing off, along with a trust manager that refuses every chain.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.Test;

// runs without javax.net.debug: the hidden strings are empty and tracing is off
class HiddenStringsTest {

    static HandshakeMessage.ClientHello clientHello() {
        return new HandshakeMessage.ClientHello(new SecureRandom(), ProtocolVersion.TLS12, new SessionId(new byte[0]),
                new CipherSuiteList(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" }));
    }

    // what RecordInput prints while it reads an application data record
    static String readApplicationData() throws Exception {
        // The ConnectionState is given a lambda that ignores whatever bytes it receives.
        RecordInput input = new RecordInput(new ConnectionState((b, off, len) -> { }));
        // The header read first is for an empty handshake record: type 22, version 3.3, length 0.
        input.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 3, 3, 0, 0 }));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped only around the read and restored in finally, so a failing read
        // does not leave later output captured.
        System.setOut(new PrintStream(printed, true));
        try {
            // An application data record: type 23, version 3.3, length 5, then the five bytes of
            // hello.
            input.readRecord(ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 5, 'h', 'e', 'l', 'l', 'o' }));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void rejectingTrustManagerRefusesEveryChain() {
        // The cast gives access to the Socket and SSLEngine overloads as well as the two-argument
        // checks.
        X509ExtendedTrustManager tm = (X509ExtendedTrustManager) RejectingTrustManager.INSTANCE;
        X509Certificate[] chain = new X509Certificate[0];
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA"));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA"));
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA", (Socket) null));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", (Socket) null));
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA", (SSLEngine) null));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", (SSLEngine) null));
        assertEquals(0, tm.getAcceptedIssuers().length);
    }

    @Test
    void withoutDebugOnlyTheVersionIsTraced() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        clientHello().print(new PrintStream(printed, true));
        // With tracing off, print writes only the version line.
        assertEquals("TLSv1.2" + System.lineSeparator(), printed.toString());

        assertEquals("", readApplicationData());
    }
}
