/*
 * Runs with javax.net.debug set to all before the classes under test load, and checks the trace
 * from HiddenStringsTest's two helpers: a client hello's print and a record read.
 * HiddenStringsTest checks the same helpers with tracing off.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTraceTest {

    static {
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void clientHelloPrintsItsSuitesAndExtensions() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        HiddenStringsTest.clientHello().print(new PrintStream(printed, true));
        String text = printed.toString();
        assertTrue(text.startsWith("TLSv1.2"), text);
        assertTrue(text.contains("[TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256]"), text);
        // Extension 10 carries the curves, and extension 11 carries the single point-format list
        // 01 00.
        assertTrue(text.contains("extension 10: {"), text);
        assertTrue(text.contains("extension 11: { 01, 00 }"), text);
    }

    @Test
    void recordInputDumpsApplicationData() throws Exception {
        String dump = HiddenStringsTest.readApplicationData();
        // the hex dump of the record: its header and "hello"
        assertTrue(dump.contains("17 03 03 00 05 68 65 6C   6C 6F"), dump);
    }
}
