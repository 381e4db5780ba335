/*
 * Checks that strictLevel 1 limits the default protocols to TLSv1.2, rejects a list naming TLSv1,
 * and keeps only suites with a priority of 300 or more in the default suite list.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StrictLevelTest {

    static {
        System.setProperty("com.ibm.jsse2.strictLevel", "1");
    }

    @Test
    void onlyTls12AndStrongSuitesAreAllowed() {
        assertArrayEquals(new String[] { "TLSv1.2" }, ProtocolList.getDefault().toProtocolNames());
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1" }));
        assertTrue(CipherSuiteList.getDefaultSuites().getSuites().stream().allMatch(suite -> suite.priority >= 300));
    }
}
