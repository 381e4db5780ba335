/*
 * Stand-in for the outside key utilities: the validation of a peer's
 * Diffie-Hellman public key hands on to the JDK's own sun.security.util.KeyUtil.
 */
package com.ibm.security.util;

import java.security.InvalidKeyException;

import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {

    private KeyUtil() {
    }

    public static void validate(DHPublicKeySpec spec) throws InvalidKeyException {
        sun.security.util.KeyUtil.validate(spec);
    }
}
