package com.ibm.jsse2;

/*
 * Protocol settings, read once from system properties. A mode of 1 keeps the
 * ECDHE_ECDSA AES-GCM suites on the curves secp256r1 and secp384r1, a mode of 2
 * the 256-bit one on secp384r1. A suite priority mode other than 0 keeps only
 * the preferred suites of a list.
 */
final class ProtocolPolicy {

    static final int mode = Integer.getInteger("com.ibm.jsse2.protocolMode", 0);
    static final int suitePriorityMode = Integer.getInteger("com.ibm.jsse2.suitePriorityMode", 0);

    private ProtocolPolicy() {
    }

    static boolean isRestrictedMode() {
        return SecurityPolicy.isRestricted();
    }

    static boolean isStrictMode() {
        return mode != 0 || SecurityPolicy.getStrictLevel() != 0;
    }
}
