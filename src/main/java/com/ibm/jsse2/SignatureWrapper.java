package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/*
 * A JCA signature used by the handshake. setHashes feeds the MD5 and SHA-1
 * hashes that the RSA signatures before TLS 1.2 sign as one 36-byte value.
 */
final class SignatureWrapper {

    private final Signature signature;

    SignatureWrapper(String algorithm) throws NoSuchAlgorithmException {
        signature = Signature.getInstance(algorithm);
    }

    SignatureWrapper(String algorithm, ProtocolVersion version) throws NoSuchAlgorithmException {
        this(algorithm);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
        signature.initSign(key);
    }

    // a null random leaves the choice to the signature
    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        if (random == null) {
            signature.initSign(key);
        } else {
            signature.initSign(key, random);
        }
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    void update(byte b) throws SignatureException {
        signature.update(b);
    }

    byte[] sign() throws SignatureException {
        return signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException {
        return signature.verify(signatureBytes);
    }

    // completes both digests: MD5 first, then SHA-1
    void setHashes(MessageDigest md5, MessageDigest sha) throws SignatureException {
        signature.update(md5.digest());
        signature.update(sha.digest());
    }
}
