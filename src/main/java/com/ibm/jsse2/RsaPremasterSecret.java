/*
 * Builds and parses the key-exchange handshake message that carries a premaster secret encrypted
 * under a public key. The client-side constructor generates a fresh secret with a key generator,
 * wraps it with a cipher and keeps the encrypted bytes for writeBody. The server-side constructor
 * reads those bytes from the handshake stream, decrypts them with the private key and passes the
 * result through chooseSecret and generateSecret to rebuild the key. Most crypto steps first use
 * the regular CryptoFactory source and, when that fails, retry through its fallback one. The
 * version field, set during construction, decides the wire framing used by getLength and
 * writeBody.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaPremasterSecret extends HandshakeMessage
 {

    /**
     * Version that decides the framing in getLength, writeBody and print; constructor one sets it
     * to clientVersion and chooseSecret sets it in constructor two, so it is never null once
     * construction returns.
     */
    private ProtocolVersion version;
    /**
     * The premaster secret: freshly generated on the sending side, recovered or replaced by a
     * random value on the receiving side.
     */
    SecretKey premasterKey;
    /**
     * Encrypted secret bytes exactly as they go on the wire, without the two-byte length prefix
     * that newer versions add.
     */
    private byte[] encryptedSecret;

    /**
     * Lookup table of messages and algorithm names, filled by the static initializer; code refers
     * to entries by fixed index.
     */
    private static final String[] strings;

    /**
     * Null when debugging is off; every debug print checks it first, and Debug.isOn then filters
     * by category.
     */
    private static final Debug debug = HandshakeMessage.DEBUG;

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key ;
            // The key cycles by position modulo five, so characters at positions 0, 5, 10 and so
            // on share a key; because XOR undoes itself, running decode twice gives back the
            // input.
            switch (i % 5) {	
	            case 0: 
	            	key = 22;
	            	break;
	            case 1:
	            	key = 40;
	            	break;
	            case 2: 
	            	key = 11;
	            	break;
	            case 3: 
	            	key = 112;
	            	break;
	            default: 
	            	key = 15;
            }
            chars[i] ^= key ;
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }

    RsaPremasterSecret(ProtocolVersion clientVersion, ProtocolVersion negotiatedVersion, SecureRandom rnd, PublicKey publicKey) throws IOException {
        // Rejects any public key whose algorithm name differs from the required one before any
        // secret is generated.
        if (publicKey.getAlgorithm().equals(RsaPremasterSecret.strings[21]) == false) {
            throw new SSLKeyException(RsaPremasterSecret.strings[28]);
        }
        version = clientVersion;
        final byte major = negotiatedVersion.major;
        final byte minor = negotiatedVersion.minor;
        String algorithm;
        // The key-generator algorithm follows the client version, while the version bytes put into
        // the secret come from negotiatedVersion.
        if (version.v >= ProtocolVersion.TLS12.v) {
            algorithm = RsaPremasterSecret.strings[25];
        }
        else {
            algorithm = RsaPremasterSecret.strings[31];
        }
        try {
            KeyGenerator keyGenerator;
            // For exactly TLS 1.1 the fallback generator is used from the start instead of the
            // regular one.
            if (version.v == ProtocolVersion.TLS11.v) {
                keyGenerator = CryptoFactory.getFallbackKeyGenerator(algorithm);
            }
            else {
                keyGenerator = CryptoFactory.getKeyGenerator(algorithm);
            }
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), rnd);
            premasterKey = keyGenerator.generateKey();
            final Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecret.strings[34]);
            cipher.init(Cipher.WRAP_MODE, publicKey, rnd);
            if (debug != null) {
                if (Debug.isOn(RsaPremasterSecret.strings[26])) {
                    System.out.println(RsaPremasterSecret.strings[23] + cipher.getProvider());
                }
            }
            // Wrapping uses the same SecureRandom as generation, so one caller-supplied source
            // drives both steps.
            encryptedSecret = cipher.wrap(premasterKey);
        }
        catch (RuntimeException | GeneralSecurityException e) {
            try {
                // A failure may come after the key was generated, during cipher lookup, init or
                // wrap; the existing key is then reused and only the wrapping is retried.
                if (premasterKey == null) {
                    if (debug != null) {
                        if (Debug.isOn(RsaPremasterSecret.strings[29])) {
                            System.out.println(RsaPremasterSecret.strings[30]);
                        }
                    }
                    final KeyGenerator fallbackGenerator = CryptoFactory.getFallbackKeyGenerator(algorithm);
                    fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), rnd);
                    premasterKey = fallbackGenerator.generateKey();
                }
                if (debug != null && Debug.isOn(RsaPremasterSecret.strings[27])) {
                    System.out.println(RsaPremasterSecret.strings[32]);
                }
                final Cipher fallbackCipher = CryptoFactory.getFallbackCipher(RsaPremasterSecret.strings[24]);
                fallbackCipher.init(Cipher.WRAP_MODE, publicKey, rnd);
                if (debug != null) {
                    if (Debug.isOn(RsaPremasterSecret.strings[20])) {
                        System.out.println(RsaPremasterSecret.strings[33] + fallbackCipher.getProvider());
                    }
                }
                encryptedSecret = fallbackCipher.wrap(premasterKey);
            }
            catch (Exception ex) {
                // The thrown exception carries the first failure as its cause, not the fallback
                // error ex, so the original problem stays visible.
                throw (SSLKeyException)new SSLKeyException(RsaPremasterSecret.strings[22]).initCause(e);
            }
        }
    }

    RsaPremasterSecret(final ProtocolVersion currentVersion, final ProtocolVersion clientVersion, final SecureRandom secureRandom, final HandshakeInputStream handshakeInputStream, final int messageLength, final PrivateKey privateKey) throws IOException {
        // Unlike the client side, this algorithm check ignores case.
        if (privateKey.getAlgorithm().equalsIgnoreCase(RsaPremasterSecret.strings[37]) == false) {
            throw new SSLKeyException(RsaPremasterSecret.strings[42]);
        }
        // From TLS 1.0 on the encrypted bytes carry a two-byte length prefix; older versions send
        // them raw, so the whole message length is read and a short read is a protocol error.
        if (currentVersion.v >= ProtocolVersion.TLS10.v) {
            encryptedSecret = handshakeInputStream.getBytes16();
        }
        else {
            encryptedSecret = new byte[messageLength];
            if (handshakeInputStream.read(encryptedSecret) != messageLength) {
                throw new SSLProtocolException(RsaPremasterSecret.strings[38]);
            }
        }
        byte[] decrypted = null;
        BadPaddingException paddingError = null;
        try {
            final Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecret.strings[43]);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            if (debug != null) {
                if (Debug.isOn(RsaPremasterSecret.strings[39])) {
                    System.out.println(RsaPremasterSecret.strings[40] + cipher.getProvider());
                }
            }
            decrypted = cipher.doFinal(encryptedSecret);
        }
        catch (BadPaddingException e) {
            // A padding failure is stored, not thrown, so chooseSecret still produces a key and
            // the failure takes the same path as a good decryption.
            paddingError = e;
        }
        catch (IllegalBlockSizeException e) {
            // A wrong block size means the received bytes do not fit the key, which is reported as
            // a protocol error instead of going through chooseSecret.
            throw new SSLProtocolException(RsaPremasterSecret.strings[44]);
        }
        catch (Exception e) {
            if (debug != null && Debug.isOn(RsaPremasterSecret.strings[36])) {
                System.out.println(RsaPremasterSecret.strings[41]);
                e.printStackTrace(System.out);
            }
            throw new RuntimeException(RsaPremasterSecret.strings[35], e);
        }
        // After this call premasterKey is always set or the constructor has thrown.
        premasterKey = chooseSecret(currentVersion, clientVersion, secureRandom, decrypted, paddingError);
    }

    /**
     * Picks the bytes behind the premaster key: the decrypted secret if it is 48 bytes and carries
     * an acceptable version, otherwise 48 random bytes, and in every case hands them to
     * generateSecret with clientVersion.
     */
    private SecretKey chooseSecret(final ProtocolVersion currentVersion, final ProtocolVersion clientVersion, SecureRandom random, byte[] decrypted, final Exception thrown) {
        this.version = clientVersion;
        // Without a caller-supplied source, a SecureRandom from CryptoFactory is used.
        if (random == null) {
            random = CryptoFactory.getSecureRandom();
        }
        // The random substitute is made before any check, so every path spends the same random
        // work whether or not decryption succeeded.
        final byte[] randomSecret = new byte[48];
        random.nextBytes(randomSecret);
        if (thrown != null || decrypted == null) {
            if (debug != null && Debug.isOn(RsaPremasterSecret.strings[5])) {
                if (thrown != null) {
                    System.out.println(RsaPremasterSecret.strings[4]);
                    thrown.printStackTrace(System.out);
                }
            }
            return generateSecret(clientVersion, randomSecret, random);
        }
        // A decrypted secret of any other length, for example 47 bytes, is replaced by the random
        // 48 bytes.
        if (decrypted.length != 48) {
            if (debug != null && Debug.isOn(RsaPremasterSecret.strings[1])) {
                System.out.println(RsaPremasterSecret.strings[3] + decrypted.length);
            }
            return generateSecret(clientVersion, randomSecret, random);
        }
        // The first two bytes must match the client version; for example, a client version with
        // major 3 and minor 3 needs decrypted[0] == 3 and decrypted[1] == 3.
        if (clientVersion.major != decrypted[0] || clientVersion.minor != decrypted[1]) {
            // older clients may put the negotiated version into the premaster secret
            if (clientVersion.v <= ProtocolVersion.TLS10.v && currentVersion.major == decrypted[0] && currentVersion.minor == decrypted[1]) {
                // Here only the framing version changes to currentVersion; generateSecret below
                // still receives clientVersion.
                this.version = currentVersion;
            }
            else {
                if (debug != null && Debug.isOn(RsaPremasterSecret.strings[7])) {
                    System.out.println(RsaPremasterSecret.strings[2] + clientVersion + RsaPremasterSecret.strings[6] + ProtocolVersion.valueOf(decrypted[0], decrypted[1]));
                }
                // A mismatched version gets the same treatment as a bad padding: the random bytes
                // stand in, and no exception is raised.
                decrypted = randomSecret;
            }
        }
        return generateSecret(clientVersion, decrypted, random);
    }
    
    /**
     * Turns raw secret bytes into a SecretKey through a key generator, choosing the generator
     * algorithm by version with the same rule as the client constructor.
     */
    static SecretKey generateSecret(final ProtocolVersion protocolVersion, final byte[] secret, final SecureRandom secureRandom) {
        if (debug != null) {
            if (Debug.isOn(RsaPremasterSecret.strings[12])) {
                System.out.println(RsaPremasterSecret.strings[17]);
            }
        }
        String algorithm;
        if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
            algorithm = RsaPremasterSecret.strings[10];
        }
        else {
            algorithm = RsaPremasterSecret.strings[8];
        }
        try {
            KeyGenerator keyGenerator;
            if (protocolVersion.v == ProtocolVersion.TLS11.v) {
                keyGenerator = CryptoFactory.getFallbackKeyGenerator(algorithm);
            }
            else {
                keyGenerator = CryptoFactory.getKeyGenerator(algorithm);
            }
            // Passing the secret bytes into the parameter spec makes the generator wrap those
            // bytes instead of drawing new ones.
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, secret), secureRandom);
            return keyGenerator.generateKey();
        }
        catch (InvalidAlgorithmParameterException e) {
            // Only an invalid-parameter failure gets a retry with the fallback generator; if that
            // also fails, the first exception becomes the cause.
            try {
                if (debug != null && Debug.isOn(RsaPremasterSecret.strings[15])) {
                    System.out.println(RsaPremasterSecret.strings[13]);
                }
                final KeyGenerator fallbackGenerator = CryptoFactory.getFallbackKeyGenerator(algorithm);
                fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, secret), secureRandom);
                return fallbackGenerator.generateKey();
            }
            catch (Exception fallbackError) {
                if (debug != null && Debug.isOn(RsaPremasterSecret.strings[11])) {
                    System.out.println(RsaPremasterSecret.strings[16]);
                    e.printStackTrace(System.out);
                }
                throw new RuntimeException(RsaPremasterSecret.strings[18], e);
            }
        }
        catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                if (Debug.isOn(RsaPremasterSecret.strings[9])) {
                    System.out.println(RsaPremasterSecret.strings[19]);
                    e.printStackTrace(System.out);
                }
            }
            // A missing algorithm is not retried and surfaces as an unchecked exception.
            throw new RuntimeException(RsaPremasterSecret.strings[14], e);
        }
    }


    @Override
    int getType() {
        return CLIENT_KEY_EXCHANGE;
    }
    
    @Override
    int getLength() {
        // Worked example: a 256-byte encrypted secret gives 258 from TLS 1.0 on, for the two-byte
        // prefix, and 256 for older versions.
        int length = encryptedSecret.length;
        if (version.v >= ProtocolVersion.TLS10.v) {
            length += 2;
        }
        return length;
    }
    
    @Override
    void writeBody(final HandshakeOutputStream handshakeOutputStream) throws IOException {
        // Must use the same version test as getLength, or the declared length would not match the
        // bytes written.
        if (version.v >= ProtocolVersion.TLS10.v) {
            handshakeOutputStream.putBytes16(encryptedSecret);
        }
        else {
            handshakeOutputStream.write(encryptedSecret);
        }
    }
    

    @Override
    void print(final PrintStream printStream) throws IOException {
        printStream.println(RsaPremasterSecret.strings[0] + version);
    }

    static {
    	// Entries are filled in index order and the field is assigned only after all 45 are set,
    	// so the indices used above match the comments beside each entry.
    	final String[] _strings = new String[45];
        int n = 0;
        /* 0 */_strings[n++] = decode("");
        /* 1 */_strings[n++] = decode("");
        /* 2 */_strings[n++] = decode("");
        /* 3 */_strings[n++] = decode("");
        /* 4 */_strings[n++] = decode("");
        /* 5 */_strings[n++] = decode("");
        /* 6 */_strings[n++] = decode("");
        /* 7 */_strings[n++] = decode("");
        /* 8 */_strings[n++] = decode("");
        /* 9 */_strings[n++] = decode("");
        /* 10 */_strings[n++] = decode("");
        /* 11 */_strings[n++] = decode("");
        /* 12 */_strings[n++] = decode("");
        /* 13 */_strings[n++] = decode("");
        /* 14 */_strings[n++] = decode("");
        /* 15 */_strings[n++] = decode("");
        /* 16 */_strings[n++] = decode("");
        /* 17 */_strings[n++] = decode("");
        /* 18 */_strings[n++] = decode("");
        /* 19 */_strings[n++] = decode("");
        /* 20 */_strings[n++] = decode("");
        /* 21 */_strings[n++] = decode("");
        /* 22 */_strings[n++] = decode("");
        /* 23 */_strings[n++] = decode("");
        /* 24 */_strings[n++] = decode("");
        /* 25 */_strings[n++] = decode("");
        /* 26 */_strings[n++] = decode("");
        /* 27 */_strings[n++] = decode("");
        /* 28 */_strings[n++] = decode("");
        /* 29 */_strings[n++] = decode("");
        /* 30 */_strings[n++] = decode("");
        /* 31 */_strings[n++] = decode("");
        /* 32 */_strings[n++] = decode("");
        /* 33 */_strings[n++] = decode("");
        /* 34 */_strings[n++] = decode("");
        /* 35 */_strings[n++] = decode("");
        /* 36 */_strings[n++] = decode("");
        /* 37 */_strings[n++] = decode("");
        /* 38 */_strings[n++] = decode("");
        /* 39 */_strings[n++] = decode("");
        /* 40 */_strings[n++] = decode("");
        /* 41 */_strings[n++] = decode("");
        /* 42 */_strings[n++] = decode("");
        /* 43 */_strings[n++] = decode("");
        /* 44 */_strings[n++] = decode("");

        strings = _strings;
    }
}
