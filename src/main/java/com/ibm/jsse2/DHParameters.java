package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;

/*
 * An ephemeral Diffie-Hellman key pair: the group's modulus p and base g, and
 * the public value y sent in the server key exchange.
 */
final class DHParameters {

    private final DHPublicKey publicKey;

    DHParameters(int keySize, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DiffieHellman");
        generator.initialize(keySize, random);
        publicKey = (DHPublicKey) generator.generateKeyPair().getPublic();
    }

    BigInteger getModulus() {
        return publicKey.getParams().getP();
    }

    BigInteger getBase() {
        return publicKey.getParams().getG();
    }

    BigInteger getPublicKey() {
        return publicKey.getY();
    }
}
