/*
 * Checks that securityMode 2, set from a static block before any test runs, keeps TLSv1 to TLSv1.2
 * in the default list and in select(true), and rejects a list naming SSLv3 as a whole.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SecurityModeTwoTest {

    static {
        System.setProperty("com.ibm.jsse2.securityMode", "2");
    }

    @Test
    void tls10ToTls12AreAllowed() {
        String[] tls = { "TLSv1", "TLSv1.1", "TLSv1.2" };
        assertArrayEquals(tls, ProtocolList.getDefault().toProtocolNames());
        assertArrayEquals(tls, ProtocolList.select(true).toProtocolNames());
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "SSLv3", "TLSv1" }));
    }
}
