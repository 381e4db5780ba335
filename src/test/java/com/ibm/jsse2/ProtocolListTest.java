/*
 * Checks that ProtocolList sorts the versions it is given, answers membership and floor queries,
 * refuses bad names, nulls and a lone SSL 2.0 hello, and in the default protocol mode covers SSLv3
 * through TLSv1.2.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ProtocolListTest {

    /**
     * The versions in ascending order, the order toProtocolNames returns.
     */
    static final String[] SSL3_TO_TLS12 = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };

    @Test
    void namesGiveASortedList() {
        // The names are given high first, yet lowest and first are both TLS 1.0, and the names
        // come back in ascending order.
        ProtocolList list = new ProtocolList(new String[] { "TLSv1.2", "TLSv1" });
        assertSame(ProtocolVersion.TLS10, list.lowest);
        assertSame(ProtocolVersion.TLS10, list.first);
        assertSame(ProtocolVersion.TLS12, list.highest);
        assertArrayEquals(new String[] { "TLSv1", "TLSv1.2" }, list.toProtocolNames());

        assertTrue(list.supports(ProtocolVersion.TLS12));
        assertFalse(list.supports(ProtocolVersion.TLS11));
        assertFalse(list.supports(ProtocolVersion.SSL20Hello));
        // findFloor returns the highest listed version not above its argument: TLS 1.1 gives TLS
        // 1.0, and SSL 3.0, below the lowest, gives null.
        assertSame(ProtocolVersion.TLS10, list.findFloor(ProtocolVersion.TLS11));
        assertSame(ProtocolVersion.TLS12, list.findFloor(ProtocolVersion.TLS12));
        assertNull(list.findFloor(ProtocolVersion.SSL30));

        // A repeated TLSv1 does not matter to hasSameVersions, but a missing TLSv1 does.
        assertTrue(list.hasSameVersions(new ProtocolList(new String[] { "TLSv1", "TLSv1.2", "TLSv1" })));
        assertFalse(list.hasSameVersions(new ProtocolList(new String[] { "TLSv1.2" })));
        assertFalse(ProtocolList.isCompatible(list, true));
        assertTrue(ProtocolList.isCompatible(new ProtocolList(SSL3_TO_TLS12), false));
    }

    @Test
    void badNamesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv9" }));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList((String[]) null));
        // One null entry is enough to refuse the whole array.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1", null }));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.forName("SSLv2"));
    }

    @Test
    void ssl2HelloAloneIsRefused() {
        ArrayList<ProtocolVersion> hello = new ArrayList<>();
        hello.add(ProtocolVersion.SSL20Hello);
        // A list holding only the SSL 2.0 hello pseudo-version is refused.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(hello));
    }

    @Test
    void defaultModeHoldsSsl3ToTls12() {
        assertArrayEquals(SSL3_TO_TLS12, ProtocolList.getDefault().toProtocolNames());
        // select gives the same four versions for both flag values in this mode.
        assertArrayEquals(SSL3_TO_TLS12, ProtocolList.select(true).toProtocolNames());
        assertArrayEquals(SSL3_TO_TLS12, ProtocolList.select(false).toProtocolNames());
        assertFalse(ProtocolList.isReady());
        assertEquals(ProtocolVersion.TLS12, ProtocolList.getDefault().highest);
    }
}
