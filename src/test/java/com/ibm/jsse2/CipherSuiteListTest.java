/*
 * Checks how CipherSuiteList is built from suite names or read from handshake bytes, how it writes
 * itself, and how its shared default and strong lists are chosen. Each test builds its own list,
 * except for the lists from the static getDefaultSuites and getStrongSuites. The static block has
 * to set the disabled-algorithm property before any test touches CipherSuiteList. The default-list
 * test relies on that property to keep the RC4 and 3DES suites out.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class CipherSuiteListTest {

    static {
        // read once, when CipherSuiteList first loads
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DH keySize < 1024, 3DES_EDE_CBC, anon, NULL");
    }

    /**
     * GCM uses ECDHE key exchange and CBC uses plain RSA, a split the ECDH and strong-priority
     * tests depend on.
     */
    private static final String GCM = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    private static final String CBC = "TLS_RSA_WITH_AES_128_CBC_SHA";

    @Test
    void namesGiveTheSuitesInTheirOrder() {
        // Names come back in the order given, CBC before GCM, not sorted by priority.
        CipherSuiteList list = new CipherSuiteList(new String[] { CBC, GCM });
        assertArrayEquals(new String[] { CBC, GCM }, list.getSuiteNames());
        assertTrue(list.contains(CipherSuite.forName(GCM)));
    }

    @Test
    void unknownOrUnavailableNamesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(new String[] { "TLS_NO_SUCH_SUITE" }));
        // the JDK's providers serve no Camellia cipher
        assertThrows(IllegalArgumentException.class,
                () -> new CipherSuiteList(new String[] { GCM, "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA" }));
        // A null array is refused with IllegalArgumentException, the same as an unknown name.
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList((String[]) null));
    }

    @Test
    void writtenListReadsBack() throws Exception {
        CipherSuiteList list = new CipherSuiteList(new String[] { GCM, CBC });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        list.write(new HandshakeOutputStream(bytes));
        // A two-byte count of 4 bytes comes first, then each suite's two-byte id in list order: C0
        // 2F for GCM, then 00 2F for CBC.
        assertArrayEquals(new byte[] { 0, 4, (byte) 0xC0, 0x2F, 0x00, 0x2F }, bytes.toByteArray());

        CipherSuiteList read = new CipherSuiteList(new HandshakeInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(list.getSuiteNames(), read.getSuiteNames());
    }

    @Test
    void oddByteCountIsRefused() {
        // The count says 3 bytes follow, but ids are two bytes each, so no whole number of suites
        // fits and the read throws SSLException.
        byte[] odd = { 0, 3, 0x00, 0x2F, 0x00 };
        assertThrows(SSLException.class, () -> new CipherSuiteList(new HandshakeInputStream(new ByteArrayInputStream(odd))));
    }

    @Test
    void ecdhKeyExchangeIsFoundOnlyInEcdhSuites() {
        // One ECDHE suite is enough for the list to report ECDH, and fixed ECDH_RSA counts too,
        // while DHE does not.
        assertTrue(new CipherSuiteList(new String[] { CBC, GCM }).hasEcdhKeyExchange());
        assertTrue(new CipherSuiteList(new String[] { "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA" }).hasEcdhKeyExchange());
        assertFalse(new CipherSuiteList(new String[] { CBC, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256" }).hasEcdhKeyExchange());
    }

    @Test
    void defaultSuitesAreEnabledAvailablePermittedAndStrongestFirst() {
        // The suites are copied into an ArrayList so the test can index them and look them up by
        // identity.
        List<CipherSuite> suites = new ArrayList<>(CipherSuiteList.getDefaultSuites().getSuites());
        assertEquals("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", suites.get(0).name);
        for (int i = 0; i < suites.size(); i++) {
            CipherSuite suite = suites.get(i);
            assertTrue(suite.enabled && suite.isAvailable() && CipherSuite.isAllowed(suite), suite.name);
            // Each priority is at most the one before it, so the list runs from strongest to
            // weakest.
            assertTrue(i == 0 || suites.get(i - 1).priority >= suite.priority, suite.name);
        }
        assertTrue(suites.contains(CipherSuite.forName(CBC)));
        // enabled, but RC4 and 3DES are disabled algorithms, and Camellia is not served
        assertFalse(suites.contains(CipherSuite.forName("SSL_RSA_WITH_RC4_128_MD5")));
        assertFalse(suites.contains(CipherSuite.forName("SSL_RSA_WITH_3DES_EDE_CBC_SHA")));
        assertFalse(suites.contains(CipherSuite.forName("TLS_RSA_WITH_CAMELLIA_128_CBC_SHA")));
        // not enabled by default
        assertFalse(suites.contains(CipherSuite.forName("TLS_DH_anon_WITH_AES_128_CBC_SHA")));
    }

    @Test
    void strongSuitesHaveAPriorityOf300AndMore() {
        List<CipherSuite> strong = new ArrayList<>(CipherSuiteList.getStrongSuites().getSuites());
        assertFalse(strong.isEmpty());
        strong.forEach(suite -> assertTrue(suite.priority >= 300, suite.name));
        assertFalse(strong.contains(CipherSuite.forName(CBC)));
        List<CipherSuite> all = new ArrayList<>(CipherSuiteList.getDefaultSuites().getSuites());
        all.removeIf(suite -> suite.priority < 300);
        // List equality compares order, so the strong list must be the default list with entries
        // below 300 removed and the rest left in the same order.
        assertEquals(all, strong);
    }

    @Test
    void prioritizeLeavesTheListAloneInTheDefaultMode() {
        // This class sets no protocol mode, so prioritize is expected to keep the caller's order.
        CipherSuiteList list = new CipherSuiteList(new String[] { CBC, GCM });
        list.prioritize();
        assertArrayEquals(new String[] { CBC, GCM }, list.getSuiteNames());
    }
}
