package com.ibm.jsse2;

/*
 * A TLS 1.2 signature and hash algorithm pair (RFC 5246 7.4.1.4.1): the hash
 * and signature ids and the position in the list of preferences it came from.
 * Two pairs are equal when their hash and signature ids are.
 */
final class SignatureAndHashAlgorithm {

    // indexed by the ids; null where the id is not known here
    private static final String[] HASH_NAMES = { null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
    private static final String[] SIGNATURE_NAMES = { null, "RSA", "DSA", "ECDSA" };

    private final int hash;
    private final int signature;
    final int id;

    private SignatureAndHashAlgorithm(int hash, int signature, int id) {
        this.hash = hash;
        this.signature = signature;
        this.id = id;
    }

    // unknown ids are kept: they can be listed and compared, not used to sign
    static SignatureAndHashAlgorithm valueOf(int hash, int signature, int id) {
        return new SignatureAndHashAlgorithm(hash & 0xFF, signature & 0xFF, id);
    }

    static int sizeInRecord() {
        return 2;
    }

    int getHashValue() {
        return hash;
    }

    int getSignatureValue() {
        return signature;
    }

    // the JCA signature name, such as "SHA256withRSA"
    String getAlgorithmName() {
        String hashName = hash < HASH_NAMES.length ? HASH_NAMES[hash] : null;
        String signatureName = signature < SIGNATURE_NAMES.length ? SIGNATURE_NAMES[signature] : null;
        if (hashName == null || signatureName == null) {
            return "Unknown (hash " + hash + ", signature " + signature + ")";
        }
        return hashName + "with" + signatureName;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SignatureAndHashAlgorithm)) {
            return false;
        }
        SignatureAndHashAlgorithm that = (SignatureAndHashAlgorithm) other;
        return hash == that.hash && signature == that.signature;
    }

    @Override
    public int hashCode() {
        return (hash << 8) | signature;
    }
}
