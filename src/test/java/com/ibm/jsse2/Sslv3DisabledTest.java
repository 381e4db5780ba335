/*
 * Checks that with sslv3Disabled set, SSLv3 is left out of the default list and dropped from a
 * given list, while a list naming only SSLv3 is rejected.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Sslv3DisabledTest {

    static {
        System.setProperty("com.ibm.jsse2.sslv3Disabled", "true");
    }

    @Test
    void sslv3LeavesEveryList() {
        assertArrayEquals(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, ProtocolList.getDefault().toProtocolNames());
        assertArrayEquals(new String[] { "TLSv1" }, new ProtocolList(new String[] { "SSLv3", "TLSv1" }).toProtocolNames());
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "SSLv3" }));
    }
}
