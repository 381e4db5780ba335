package com.ibm.jsse2;

import java.util.Collection;

/*
 * The signature_algorithms hello extension (type 13, RFC 5246 7.4.1.4.1): the
 * length of the list in two bytes, then a hash and a signature byte for each pair.
 */
final class SignatureAlgorithmsExtension extends ExtensionType {

    SignatureAlgorithmsExtension(Collection<SignatureAndHashAlgorithm> algorithms) {
        super(13, encode(algorithms));
    }

    private static byte[] encode(Collection<SignatureAndHashAlgorithm> algorithms) {
        int length = algorithms.size() * SignatureAndHashAlgorithm.sizeInRecord();
        byte[] data = new byte[2 + length];
        data[0] = (byte) (length >> 8);
        data[1] = (byte) length;
        int i = 2;
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            data[i++] = (byte) algorithm.getHashValue();
            data[i++] = (byte) algorithm.getSignatureValue();
        }
        return data;
    }
}
