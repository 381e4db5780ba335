package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * The handshake messages of a connection: kept whole for TLS 1.2 signatures
 * and finished hashes, and run through MD5 and SHA-1 for earlier versions.
 */
final class HandshakeHash {

    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private final MessageDigest md5;
    private final MessageDigest sha;

    HandshakeHash() {
        try {
            md5 = MessageDigest.getInstance("MD5");
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    void update(byte[] b, int off, int len) {
        messages.write(b, off, len);
        md5.update(b, off, len);
        sha.update(b, off, len);
    }

    void reset() {
        messages.reset();
        md5.reset();
        sha.reset();
    }

    byte[] getAllHandshakeMessages() {
        return messages.toByteArray();
    }

    MessageDigest getMD5Clone() {
        return cloneDigest(md5);
    }

    MessageDigest getSHAClone() {
        return cloneDigest(sha);
    }

    // the TLS 1.2 hash of the messages for the finished message, with SHA-256
    byte[] getFinishedHash() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(getAllHandshakeMessages());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static MessageDigest cloneDigest(MessageDigest digest) {
        try {
            return (MessageDigest) digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
