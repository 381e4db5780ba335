/*
 * Generates an EC key pair on the named curve at construction, drawing randomness from the given
 * generator, and keeps the public key. An unknown curve name fails with a GeneralSecurityException
 * from initialize.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/*
 * An ephemeral elliptic curve key pair on a named curve, such as "secp256r1".
 */
final class ECKeyPair {

    private final PublicKey publicKey;

    ECKeyPair(String curveName, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curveName), random);
        publicKey = generator.generateKeyPair().getPublic();
    }

    PublicKey getPublicKey() {
        return publicKey;
    }
}
