package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/*
 * The bulk cipher of one direction of a connection: none, a stream cipher,
 * a CBC block cipher (chained across records, with TLS padding and, from
 * TLS 1.1, an explicit random first block) or AES-GCM (4 fixed IV bytes and
 * an 8-byte explicit nonce per record, with a 16-byte tag).
 */
final class RecordCipher {

    static final RecordCipher NULL = new RecordCipher();

    private static final int TAG_SIZE = 16;
    private static final int NONCE_SIZE = 8;

    private final CipherSuite.CipherType type;
    private final Cipher cipher;
    private final SecretKey key;
    private final byte[] fixedIv;
    private final SecureRandom random;
    private final boolean encrypt;
    private final int blockSize;
    private final boolean explicitIv; // CBC at TLS 1.1 and later
    private final boolean ssl3;

    private RecordCipher() {
        type = CipherSuite.CipherType.NULL_CIPHER;
        cipher = null;
        key = null;
        fixedIv = null;
        random = null;
        encrypt = false;
        blockSize = 0;
        explicitIv = false;
        ssl3 = false;
    }

    RecordCipher(CipherSuite.BulkCipher bulkCipher, ProtocolVersion version, SecretKey key, byte[] iv,
            SecureRandom random, boolean encrypt) throws GeneralSecurityException {
        this.type = bulkCipher.type;
        this.key = key;
        this.random = random;
        this.encrypt = encrypt;
        this.ssl3 = version.v < ProtocolVersion.TLS10.v;
        this.blockSize = type == CipherSuite.CipherType.BLOCK_CIPHER ? bulkCipher.ivSize : 0;
        this.explicitIv = type == CipherSuite.CipherType.BLOCK_CIPHER && version.v >= ProtocolVersion.TLS11.v;
        this.fixedIv = type == CipherSuite.CipherType.AEAD_CIPHER ? iv.clone() : null;
        if (type == CipherSuite.CipherType.NULL_CIPHER) {
            cipher = null;
            return;
        }
        cipher = CryptoFactory.getCipher(bulkCipher.transformation);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (type == CipherSuite.CipherType.STREAM_CIPHER) {
            cipher.init(mode, key, random);
        } else if (type == CipherSuite.CipherType.BLOCK_CIPHER) {
            cipher.init(mode, key, new IvParameterSpec(iv), random);
        }
        // AEAD: set up for each record with its nonce
    }

    boolean isNullCipher() {
        return type == CipherSuite.CipherType.NULL_CIPHER;
    }

    boolean isCBCMode() {
        return type == CipherSuite.CipherType.BLOCK_CIPHER;
    }

    boolean isAEADMode() {
        return type == CipherSuite.CipherType.AEAD_CIPHER;
    }

    // the size of the explicit nonce ahead of the record's content
    int prefixSize() {
        if (explicitIv) {
            return blockSize;
        }
        return isAEADMode() ? NONCE_SIZE : 0;
    }

    // CBC: a random block; GCM: the sequence number, the cipher then set up for the record
    byte[] createExplicitNonce(CipherState state, byte contentType, int length) {
        if (isCBCMode()) {
            byte[] nonce = new byte[blockSize];
            random.nextBytes(nonce);
            return nonce;
        }
        if (!isAEADMode()) {
            return new byte[0];
        }
        byte[] header = state.getHeaderBytes(contentType, length);
        byte[] nonce = Arrays.copyOf(header, NONCE_SIZE);
        initAEAD(nonce, header);
        return nonce;
    }

    // encrypts in place; returns the new length, with padding or tag
    int encrypt(byte[] buf, int offset, int length) {
        try {
            switch (type) {
                case STREAM_CIPHER:
                    return cipher.update(buf, offset, length, buf, offset);
                case BLOCK_CIPHER:
                    int padded = length + blockSize - length % blockSize;
                    Arrays.fill(buf, offset + length, offset + padded, (byte) (padded - length - 1));
                    return cipher.update(buf, offset, padded, buf, offset);
                case AEAD_CIPHER:
                    return cipher.doFinal(buf, offset, length, buf, offset);
                default:
                    return length;
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // encrypts from the position to the limit in place, the limit growing up to the given one
    int encrypt(ByteBuffer buffer, int limit) {
        int length = buffer.remaining();
        int plainEnd = buffer.limit();
        int padLength = isCBCMode() ? blockSize - length % blockSize : 0;
        int end = plainEnd + padLength + (isAEADMode() ? TAG_SIZE : 0);
        if (end > limit) {
            throw new RuntimeException("No room for the record: " + end + " > " + limit);
        }
        buffer.limit(end);
        for (int i = plainEnd; i < plainEnd + padLength; i++) {
            buffer.put(i, (byte) (padLength - 1));
        }
        ByteBuffer input = buffer.duplicate();
        try {
            switch (type) {
                case STREAM_CIPHER:
                case BLOCK_CIPHER:
                    return cipher.update(input, buffer);
                case AEAD_CIPHER:
                    input.limit(plainEnd);
                    return cipher.doFinal(input, buffer);
                default:
                    buffer.position(end);
                    return length;
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // returns the size of the explicit nonce at the position; GCM: sets up the cipher for the record
    int applyExplicitNonce(CipherState state, byte contentType, ByteBuffer buffer) throws BadPaddingException {
        if (!isAEADMode()) {
            return explicitIv ? blockSize : 0;
        }
        int length = buffer.remaining() - NONCE_SIZE - TAG_SIZE;
        if (length < 0) {
            throw new BadPaddingException("Record too short for nonce and tag: " + buffer.remaining());
        }
        byte[] nonce = new byte[NONCE_SIZE];
        for (int i = 0; i < NONCE_SIZE; i++) {
            nonce[i] = buffer.get(buffer.position() + i);
        }
        initAEAD(nonce, state.getHeaderBytes(contentType, length));
        return NONCE_SIZE;
    }

    /*
     * Decrypts from the position to the limit in place. Afterwards the limit
     * is the end of the plaintext (with its MAC); for CBC with an explicit
     * IV the position has moved past the discarded first block. On bad
     * padding the limit stays at the end of the decrypted bytes.
     */
    int decrypt(ByteBuffer buffer, int tagLen) throws BadPaddingException {
        int length = buffer.remaining();
        try {
            switch (type) {
                case STREAM_CIPHER:
                    return cipher.update(buffer.duplicate(), buffer.duplicate());
                case AEAD_CIPHER:
                    int n = cipher.doFinal(buffer.duplicate(), buffer.duplicate());
                    buffer.limit(buffer.position() + n);
                    return n;
                case BLOCK_CIPHER:
                    if (length % blockSize != 0 || length < (explicitIv ? blockSize : 0) + tagLen + 1) {
                        throw new BadPaddingException("Invalid block cipher record length: " + length);
                    }
                    cipher.update(buffer.duplicate(), buffer.duplicate());
                    if (explicitIv) {
                        buffer.position(buffer.position() + blockSize);
                    }
                    return removePadding(buffer, tagLen);
                default:
                    return length;
            }
        } catch (BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // checks the padding (all bytes its length for TLS, shorter than a block for SSL 3.0) and cuts it off
    private int removePadding(ByteBuffer buffer, int tagLen) throws BadPaddingException {
        int end = buffer.limit();
        int padLength = buffer.get(end - 1) & 0xFF;
        int newLength = buffer.remaining() - padLength - 1;
        if (newLength < tagLen || (ssl3 && padLength >= blockSize)) {
            throw new BadPaddingException("Invalid padding length: " + padLength);
        }
        if (!ssl3) {
            int mismatches = 0;
            for (int i = 2; i <= padLength + 1; i++) {
                mismatches |= (buffer.get(end - i) & 0xFF) ^ padLength;
            }
            if (mismatches != 0) {
                throw new BadPaddingException("Invalid padding");
            }
        }
        buffer.limit(end - padLength - 1);
        return newLength;
    }

    private void initAEAD(byte[] nonce, byte[] aad) {
        byte[] iv = Arrays.copyOf(fixedIv, fixedIv.length + NONCE_SIZE);
        System.arraycopy(nonce, 0, iv, fixedIv.length, NONCE_SIZE);
        try {
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(TAG_SIZE * 8, iv), random);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        cipher.updateAAD(aad);
    }
}
