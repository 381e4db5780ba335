/*
 * Keeps a static registry of the known suites, filled once by the static initializer and indexed
 * both by the two-byte wire id and by the standard name. Both maps keep insertion order, and the
 * suites are added in falling priority, so allSuites yields them strongest first. Whether a suite
 * can run depends on its BulkCipher's cached provider check. Whether policy admits it depends on
 * ProtocolPolicy.mode and strict mode. Ids read off the wire go through valueOf, which never fails
 * and returns a placeholder for an unknown id.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/*
 * An SSL/TLS cipher suite: its id, key exchange, bulk cipher, MAC and PRF.
 * Suites sort strongest first; a priority of 300 or more marks a strong suite.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    /**
     * K_NULL is used only by SSL_NULL_WITH_NULL_NULL and by the placeholders that valueOf builds
     * for unknown ids.
     */
    enum KeyExchange {
        K_NULL, K_RSA, K_DHE_RSA, K_DHE_DSS, K_DH_ANON,
        K_ECDH_ECDSA, K_ECDH_RSA, K_ECDH_ANON, K_ECDHE_ECDSA, K_ECDHE_RSA
    }

    // the kind of certificate that authenticates a key exchange
    enum AuthType {
        A_NULL, A_RSA, A_DSS, A_ECDSA
    }

    /**
     * Every AEAD suite registered below pairs its cipher with M_NULL, since the AEAD tag takes the
     * place of the record MAC.
     */
    enum CipherType {
        NULL_CIPHER, STREAM_CIPHER, BLOCK_CIPHER, AEAD_CIPHER
    }

    /**
     * The hash behind the TLS 1.2 PRF, with its output length and block size in bytes; P_NONE has
     * no hash and zero sizes.
     */
    enum PrfAlgorithm {
        P_NONE("NONE", 0, 0),
        P_SHA256("SHA-256", 32, 64),
        P_SHA384("SHA-384", 48, 128);

        private final String hashAlg;
        private final int hashLength;
        private final int blockSize;

        PrfAlgorithm(String hashAlg, int hashLength, int blockSize) {
            this.hashAlg = hashAlg;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        String getHashAlgorithm() {
            return hashAlg;
        }

        int getHashLength() {
            return hashLength;
        }

        int getBlockSize() {
            return blockSize;
        }
    }

    // keySize is the length of the MAC, ivSize the minimal padding of the hash, blockSize its block
    static final class MacAlgorithm {
        final String name;
        final int keySize;
        final int ivSize;
        final int blockSize;

        private MacAlgorithm(String name, int keySize, int ivSize, int blockSize) {
            this.name = name;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.blockSize = blockSize;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // a record cipher: its JCA transformation, key size and IV size (for AEAD, the fixed part)
    static final class BulkCipher {
        final String transformation;
        final String algorithm;
        final int keySize;
        final int ivSize;
        final CipherType type;
        /**
         * Null until the first isAvailable call, then the cached answer; it is read and written
         * only under that method's lock.
         */
        private Boolean available;

        private BulkCipher(String transformation, int keySize, int ivSize, CipherType type) {
            this.transformation = transformation;
            // The part before the first slash, such as "AES" from "AES/CBC/NoPadding", because
            // getMaxAllowedKeyLength takes an algorithm name; for B_NULL it is "NULL".
            this.algorithm = transformation.split("/")[0];
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.type = type;
        }

        /**
         * Runs once per BulkCipher, and the answer is shared by every suite using it, such as all
         * AES_128 CBC suites. Both a provider for the transformation and a jurisdiction limit
         * covering the key are needed: B_AES_256 has keySize 32, so 256 bits must be allowed. The
         * null cipher skips getInstance and faces only the key-length test.
         */
        synchronized boolean isAvailable() {
            if (available == null) {
                try {
                    if (type != CipherType.NULL_CIPHER) {
                        Cipher.getInstance(transformation);
                    }
                    available = Cipher.getMaxAllowedKeyLength(algorithm) >= keySize * 8;
                } catch (GeneralSecurityException e) {
                    available = false;
                }
            }
            return available;
        }
    }

    /**
     * The third value is 9 for the hashes with 64-byte blocks and 17 for SHA-384. This matches the
     * one 0x80 pad byte plus an 8- or 16-byte length field. M_NULL serves AEAD suites and the null
     * suite.
     */
    static final MacAlgorithm M_NULL = new MacAlgorithm("NULL", 0, 0, 0);
    static final MacAlgorithm M_MD5 = new MacAlgorithm("MD5", 16, 9, 64);
    static final MacAlgorithm M_SHA = new MacAlgorithm("SHA", 20, 9, 64);
    static final MacAlgorithm M_SHA256 = new MacAlgorithm("SHA256", 32, 9, 64);
    static final MacAlgorithm M_SHA384 = new MacAlgorithm("SHA384", 48, 17, 128);

    static final BulkCipher B_NULL = new BulkCipher("NULL", 0, 0, CipherType.NULL_CIPHER);
    static final BulkCipher B_RC4_128 = new BulkCipher("ARCFOUR", 16, 0, CipherType.STREAM_CIPHER);
    static final BulkCipher B_3DES = new BulkCipher("DESede/CBC/NoPadding", 24, 8, CipherType.BLOCK_CIPHER);
    static final BulkCipher B_AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, CipherType.BLOCK_CIPHER);
    static final BulkCipher B_AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, CipherType.BLOCK_CIPHER);
    static final BulkCipher B_AES_128_GCM = new BulkCipher("AES/GCM/NoPadding", 16, 4, CipherType.AEAD_CIPHER);
    static final BulkCipher B_AES_256_GCM = new BulkCipher("AES/GCM/NoPadding", 32, 4, CipherType.AEAD_CIPHER);
    static final BulkCipher B_CAMELLIA_128 = new BulkCipher("Camellia/CBC/NoPadding", 16, 16, CipherType.BLOCK_CIPHER);

    /**
     * idMap keys are the 16-bit wire ids. Both maps are written only through add, which only the
     * static initializer calls, so afterwards they are only read.
     */
    private static final Map<Integer, CipherSuite> idMap = new LinkedHashMap<>();
    private static final Map<String, CipherSuite> nameMap = new LinkedHashMap<>();

    final String name;
    final int id;
    final KeyExchange keyExchange;
    final BulkCipher cipher;
    final MacAlgorithm macAlg;
    final PrfAlgorithm prfAlg;
    final int priority;
    /**
     * A larger priority sorts earlier, and 300 is the strict-mode threshold. enabled is false for
     * the anonymous suites, the null-cipher suites and unknown ids, and true for the rest.
     */
    final boolean enabled;

    private CipherSuite(String name, int id, KeyExchange keyExchange, BulkCipher cipher,
            MacAlgorithm macAlg, PrfAlgorithm prfAlg, int priority, boolean enabled) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        this.prfAlg = prfAlg;
        this.priority = priority;
        this.enabled = enabled;
    }

    private static void add(String name, int id, KeyExchange keyExchange, BulkCipher cipher,
            MacAlgorithm macAlg, PrfAlgorithm prfAlg, int priority, boolean enabled) {
        CipherSuite suite = new CipherSuite(name, id, keyExchange, cipher, macAlg, prfAlg, priority, enabled);
        // A repeated id or name would silently replace an earlier entry in one map only, leaving
        // the two maps out of step; each id and name added below is distinct.
        idMap.put(id, suite);
        nameMap.put(name, suite);
    }

    static {
        // Every suite uses the SHA-256 PRF except the AES_256_GCM_SHA384 suite (SHA-384) and the
        // null suite (none), and that includes the SSL_ suites.
        final PrfAlgorithm none = PrfAlgorithm.P_NONE;
        final PrfAlgorithm sha256 = PrfAlgorithm.P_SHA256;
        final PrfAlgorithm sha384 = PrfAlgorithm.P_SHA384;
        add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C, KeyExchange.K_ECDHE_ECDSA, B_AES_256_GCM, M_NULL, sha384, 500, true);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B, KeyExchange.K_ECDHE_ECDSA, B_AES_128_GCM, M_NULL, sha256, 490, true);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, KeyExchange.K_ECDHE_RSA, B_AES_128_GCM, M_NULL, sha256, 480, true);
        add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E, KeyExchange.K_DHE_RSA, B_AES_128_GCM, M_NULL, sha256, 470, true);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C, KeyExchange.K_RSA, B_AES_128_GCM, M_NULL, sha256, 460, true);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027, KeyExchange.K_ECDHE_RSA, B_AES_128, M_SHA256, sha256, 400, true);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013, KeyExchange.K_ECDHE_RSA, B_AES_128, M_SHA, sha256, 390, true);
        add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xC004, KeyExchange.K_ECDH_ECDSA, B_AES_128, M_SHA, sha256, 380, true);
        add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xC00E, KeyExchange.K_ECDH_RSA, B_AES_128, M_SHA, sha256, 370, true);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, KeyExchange.K_DHE_RSA, B_AES_128, M_SHA, sha256, 360, true);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, KeyExchange.K_DHE_DSS, B_AES_128, M_SHA, sha256, 350, true);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, KeyExchange.K_RSA, B_AES_256, M_SHA256, sha256, 340, true);
        add("TLS_RSA_WITH_CAMELLIA_128_CBC_SHA", 0x0041, KeyExchange.K_RSA, B_CAMELLIA_128, M_SHA, sha256, 320, true);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, KeyExchange.K_RSA, B_AES_128, M_SHA, sha256, 290, true);
        add("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, KeyExchange.K_RSA, B_3DES, M_SHA, sha256, 200, true);
        add("SSL_RSA_WITH_RC4_128_SHA", 0x0005, KeyExchange.K_RSA, B_RC4_128, M_SHA, sha256, 110, true);
        add("SSL_RSA_WITH_RC4_128_MD5", 0x0004, KeyExchange.K_RSA, B_RC4_128, M_MD5, sha256, 100, true);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xC018, KeyExchange.K_ECDH_ANON, B_AES_128, M_SHA, sha256, 90, false);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, KeyExchange.K_DH_ANON, B_AES_128, M_SHA, sha256, 80, false);
        add("TLS_RSA_WITH_NULL_SHA256", 0x003B, KeyExchange.K_RSA, B_NULL, M_SHA256, sha256, 20, false);
        add("SSL_RSA_WITH_NULL_SHA", 0x0002, KeyExchange.K_RSA, B_NULL, M_SHA, sha256, 10, false);
        add("SSL_NULL_WITH_NULL_NULL", 0x0000, KeyExchange.K_NULL, B_NULL, M_NULL, none, 1, false);
    }

    boolean isAvailable() {
        // The identity check fails for valueOf placeholders because they are never put in idMap,
        // so an unknown id is never available, whatever its B_NULL cipher reports.
        return idMap.get(id) == this && cipher.isAvailable();
    }

    // the suites that the protocol policy allows
    static boolean isAllowed(CipherSuite cs) {
        // Only two registered suites pass this test: 0xC02C and 0xC02B, the ECDHE_ECDSA suites
        // with GCM.
        boolean suiteB = cs.keyExchange == KeyExchange.K_ECDHE_ECDSA && cs.cipher.type == CipherType.AEAD_CIPHER;
        // Mode 1 allows both of those, and mode 2 only the one with a 32-byte key, 0xC02C. Any
        // other mode allows everything unless strict mode is on. Strict mode needs priority 300 or
        // more, which keeps TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (320) and drops
        // TLS_RSA_WITH_AES_128_CBC_SHA (290) and everything below it.
        switch (ProtocolPolicy.mode) {
            case 1:
                return suiteB;
            case 2:
                return suiteB && cs.cipher.keySize == 32;
            default:
                return !ProtocolPolicy.isStrictMode() || cs.priority >= 300;
        }
    }

    static CipherSuite forName(String name) {
        // Matching is exact and case-sensitive. Unlike valueOf, an unknown name throws rather than
        // yielding a placeholder.
        CipherSuite suite = nameMap.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    // bytes are taken unsigned; an unknown id gives a suite that is never available
    static CipherSuite valueOf(int high, int low) {
        // Masking drops sign extension, so negative ints from signed bytes still give 0 to 0xFFFF:
        // high -64 (0xC0) with low 0x2C gives 0xC02C.
        int id = ((high & 0xFF) << 8) | (low & 0xFF);
        CipherSuite suite = idMap.get(id);
        if (suite == null) {
            // A fresh, unregistered object is made on each call, so two lookups of the same
            // unknown id give different instances. Its name shows the bytes, as "Unknown
            // 0x13:0x01", and its priority 0 sorts it after every registered suite.
            suite = new CipherSuite(String.format("Unknown 0x%02X:0x%02X", high & 0xFF, low & 0xFF),
                    id, KeyExchange.K_NULL, B_NULL, M_NULL, PrfAlgorithm.P_NONE, 0, false);
        }
        return suite;
    }

    static Collection<CipherSuite> allSuites() {
        // A read-only view over the live map values, in registration order.
        return Collections.unmodifiableCollection(idMap.values());
    }

    @Override
    public int compareTo(CipherSuite other) {
        // The arguments are swapped so a larger priority comes first: comparing 500 with 490 gives
        // a negative result, placing the 500 suite ahead. All placeholders compare equal to each
        // other.
        return Integer.compare(other.priority, priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
