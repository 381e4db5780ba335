package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.Locale;

import sun.security.action.GetPropertyAction;

/*
 * Debug tracing, switched on by the javax.net.debug system property
 * ("all", or a list of the options to trace), read once.
 */
final class Debug {

    private static final String args;

    static {
        String value = AccessController.doPrivileged(new GetPropertyAction("javax.net.debug", ""));
        args = value.toLowerCase(Locale.ENGLISH);
    }

    private Debug() {
    }

    // returns a tracer when the property asks for the option, otherwise null
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        if (args.isEmpty()) {
            return false;
        }
        return args.equals("all") || args.contains(option.toLowerCase(Locale.ENGLISH));
    }

    // prints the label and the bytes in hex, as "label: { 0A, FF }"
    static void println(PrintStream out, String label, byte[] bytes) {
        StringBuilder sb = new StringBuilder(label).append(": {");
        for (int i = 0; i < bytes.length; i++) {
            sb.append(i == 0 ? " " : ", ").append(String.format("%02X", bytes[i] & 0xFF));
        }
        out.println(sb.append(" }"));
    }
}
