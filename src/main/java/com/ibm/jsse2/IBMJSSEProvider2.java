package com.ibm.jsse2;

/*
 * Provider-wide settings, read once from system properties.
 */
final class IBMJSSEProvider2 {

    // "all" and its aliases select every protocol from SSLv3 to TLSv1.2
    static final boolean legacyDefaults = Boolean.getBoolean("com.ibm.jsse2.legacyDefaults");

    // SSLv3 is taken out of every protocol list
    static final boolean sslv3Disabled = Boolean.getBoolean("com.ibm.jsse2.sslv3Disabled");

    private IBMJSSEProvider2() {
    }
}
