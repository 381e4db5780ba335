/*
 * Checks that securityMode 1, set in a static block before any test here uses ProtocolList,
 * narrows the default and selected protocol lists to TLSv1.2 and rejects a list naming TLSv1.1.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SecurityModeOneTest {

    static {
        System.setProperty("com.ibm.jsse2.securityMode", "1");
    }

    @Test
    void onlyTls12IsAllowed() {
        assertArrayEquals(new String[] { "TLSv1.2" }, ProtocolList.getDefault().toProtocolNames());
        assertArrayEquals(new String[] { "TLSv1.2" }, ProtocolList.select(false).toProtocolNames());
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1.1" }));
    }
}
