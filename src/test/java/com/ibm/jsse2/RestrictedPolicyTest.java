package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

// the settings are read once, so each policy has a test class (and JVM) of its own
class RestrictedPolicyTest {

    static {
        System.setProperty("com.ibm.jsse2.restricted", "true");
    }

    @Test
    void onlyTls10IsAllowed() {
        assertArrayEquals(new String[] { "TLSv1" }, ProtocolList.getDefault().toProtocolNames());
        assertArrayEquals(new String[] { "TLSv1" }, ProtocolList.select(false).toProtocolNames());
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1", "TLSv1.2" }));
    }
}
