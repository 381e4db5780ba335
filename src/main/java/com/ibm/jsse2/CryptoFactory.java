/*
 * Collects in one place the JCA lookups the protocol code makes; each is a thin wrapper over the
 * standard getInstance call with the default provider order. It also converts elliptic curve
 * points to and from the uncompressed wire form, sized by the curve's field, and looks up named
 * curve parameters. The class is never instantiated.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/*
 * Hands out the JCA objects that the protocol code uses. There is one set of
 * providers here, so the fallback objects come from the same look-up.
 */
final class CryptoFactory {

    private CryptoFactory() {
    }

    static Mac getMac(String name) throws NoSuchAlgorithmException {
        return Mac.getInstance(name);
    }

    static KeyGenerator getKeyGenerator(String name) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(name);
    }

    static KeyGenerator getFallbackKeyGenerator(String name) throws NoSuchAlgorithmException {
        return getKeyGenerator(name);
    }

    static Cipher getCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(name);
    }

    static Cipher getFallbackCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return getCipher(name);
    }

    static KeyFactory getKeyFactory(String name) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(name);
    }

    static SecureRandom getSecureRandom() {
        // A new generator on each call; a caller wanting one ongoing stream of randomness must
        // keep the returned instance.
        return new SecureRandom();
    }

    static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) throws GeneralSecurityException {
        // Throws a GeneralSecurityException when the RSA factory cannot turn the key into a
        // modulus and exponent spec.
        return getKeyFactory("RSA").getKeySpec(key, RSAPublicKeySpec.class);
    }

    // the uncompressed form: 0x04, then X and Y, each as long as the field
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // The field size in bits is rounded up to whole bytes: 256 bits give 32 and 521 bits give
        // 66, so a secp256r1 point encodes to 65 bytes.
        int size = (curve.getField().getFieldSize() + 7) / 8;
        byte[] x = HandshakeMessage.toUnsignedBytes(point.getAffineX());
        byte[] y = HandshakeMessage.toUnsignedBytes(point.getAffineY());
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        // Coordinates are right-aligned in their slots, so a short value gets leading zeros: a
        // 31-byte X in a 32-byte field goes to offsets 2 to 32, leaving offset 1 zero.
        System.arraycopy(x, 0, encoded, 1 + size - x.length, x.length);
        // Y is placed so it ends at the array's last byte, the same right alignment in the second
        // slot.
        System.arraycopy(y, 0, encoded, encoded.length - y.length, y.length);
        return encoded;
    }

    static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        int size = (curve.getField().getFieldSize() + 7) / 8;
        // Both the total length and the 0x04 prefix must match, so a compressed point (prefix 0x02
        // or 0x03) or a point sized for another curve fails here rather than being misread.
        if (data.length != 1 + 2 * size || data[0] != 4) {
            throw new IOException("Only uncompressed points of the curve's size are supported");
        }
        // Signum 1 reads each slot as an unsigned big-endian number, so a first byte of 0x80 or
        // more does not make the coordinate negative.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + size));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(data, 1 + size, data.length));
        return new ECPoint(x, y);
    }

    // null when the curve is not known here
    static ECParameterSpec getECParameterSpec(String curveName) {
        // Initialising EC parameters with a curve name and reading the spec back turns the name
        // into the curve's field, generator, order and cofactor; any failure along the way ends as
        // null.
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(curveName));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    static boolean isRestricted() {
        return SecurityPolicy.isRestricted();
    }
}
