package com.ibm.jsse2;

/*
 * The security policy of the provider, read once from system properties:
 * restricted (TLSv1 only), mode 1 (TLSv1.2 only), mode 2 (TLSv1 to TLSv1.2),
 * and a strict level (when not 0, TLSv1.2 only).
 */
final class SecurityPolicy {

    private static final boolean restricted = Boolean.getBoolean("com.ibm.jsse2.restricted");
    private static final int mode = Integer.getInteger("com.ibm.jsse2.securityMode", 0);
    private static final int strictLevel = Integer.getInteger("com.ibm.jsse2.strictLevel", 0);

    private SecurityPolicy() {
    }

    static boolean isRestricted() {
        return restricted;
    }

    static int getMode() {
        return mode;
    }

    static int getStrictLevel() {
        return strictLevel;
    }
}
