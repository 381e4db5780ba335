/*
 * Computes the MAC of SSL/TLS records using a javax.crypto Mac, picked from the suite's MAC
 * algorithm and the protocol version and initialized with the session key. The shared instance
 * carries the null MAC algorithm and no Mac object. computeMac returns an empty array when the
 * algorithm's key size is zero; otherwise it hashes the record header, unless the caller's data
 * already holds it, and then the content. releaseKey removes a key held by the PKCS11 provider.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

// This class represents a MAC calculator for an SSL connection.
//
// The calculation algorithm is retrieved from the MAC algorithm of the
// cipher suite.
final class MacCalculator extends CipherState {
   /**
    * Its mac is null, so computeMac works on it only because the zero keySize check returns early.
    */
   static final MacCalculator instance;
   private static final Debug debug;
   /**
    * Single shared zero-length result returned when no MAC applies.
    */
   private static final byte[] EMPTY_BYTES;
   private final CipherSuite.MacAlgorithm macAlg;
   private final Mac   mac;
   private final SecretKey key;
   private static final String[] strings;
   private MacCalculator() {
      super();
      macAlg = CipherSuite.M_NULL;
      mac = null;
      key = null;
   }

   MacCalculator(CipherSuite.MacAlgorithm macAlg, ProtocolVersion protocolVersion, SecretKey key)
           throws NoSuchAlgorithmException, InvalidKeyException {
      super(protocolVersion);
      this.macAlg = macAlg;
      this.key = key;
      // TLS 1.0 and later versions compare greater or equal by numeric version, which decides the
      // MD5 and SHA algorithm names; SHA256 and SHA384 use one name for every version.
      boolean tls = protocolVersion.v >= ProtocolVersion.TLS10.v;
      String macName;
      if (macAlg == CipherSuite.M_MD5) {
         if (tls) {
            macName = S(7);
         } else {
            macName = S(4);
         }
      } else if (macAlg == CipherSuite.M_SHA) {
         if (tls) {
            macName = S(10);
         } else {
            macName = S(2);
         }
      } else if (macAlg == CipherSuite.M_SHA256) {
         macName = S(5);
      } else if (macAlg == CipherSuite.M_SHA384) {
         macName = S(8);
      } else {
         // Any MAC algorithm outside these four is rejected before a Mac is requested.
         throw new RuntimeException(S(3) + macAlg);
      }
      mac = CryptoFactory.getMac(macName);
      // Provider lookup and key failures reach the caller as NoSuchAlgorithmException or
      // InvalidKeyException.
      mac.init(key);
      if (debug != null && Debug.isOn(S(9))) {
         System.out.println(S(6) + macName + S(11) + mac.getProvider());
      }
   }

   int getKeySize() {
      return macAlg.keySize;
   }

   int getIvSize() {
      return macAlg.ivSize;
   }

   int getBlockSize() {
      return macAlg.blockSize;
   }

   // Return the MAC result for the record
   final byte[] computeMac(byte contentType, byte[] content, int originOffset, int length, boolean hasDirectHeader) {
      if (macAlg.keySize == 0) {
         return EMPTY_BYTES;
      }
      // When hasDirectHeader is true the content range must already begin with the header;
      // otherwise a header built from the content type and length is hashed first.
      if (!hasDirectHeader) {
         byte[] header = getHeaderBytes(contentType, length);
         mac.update(header); // mac the header portion first
      }
      mac.update(content, originOffset, length);
      // doFinal also resets the Mac, so the same instance is ready for the next record.
      return mac.doFinal();
   }

   final byte[] computeMac(byte contentType, ByteBuffer content, boolean hasDirectHeader) {
      if (macAlg.keySize == 0) {
         return EMPTY_BYTES;
      }
      if (!hasDirectHeader) {
         // The length comes from the buffer's remaining bytes, and update then consumes them,
         // leaving the position at the limit.
         byte[] header = getHeaderBytes(contentType, content.remaining());
         mac.update(header); // mac the header portion first
      }
      mac.update(content);
      return mac.doFinal();
   }

   // release the key when it is held by the PKCS11 provider
   void releaseKey() {
      try {
         // Only PKCS11 keys are released, and any exception is discarded, so releaseKey never
         // throws.
         if (key != null && key instanceof P11Key) {
            if (debug != null && Debug.isOn(S(0))) {
               System.out.println(S(1));
            }
            ((P11Key) key).rm();
         }
      } catch (Exception ex) {
      }
   }
/**
 * Index must be within 0 to 11, the size of the table.
 */
static private String S(int index) {
         return strings[index];
      }

   // Strings are stored XOR-masked with a five-character rolling key.
   private static String decode(String s) {
      char[] ca = s.toCharArray();
      for (int i = 0; i < ca.length; i++) {
         // The key repeats every five characters, so positions 0 and 5 share one key.
         int key = switch (i % 5) {
            case 0 -> 32;
            case 1 -> 7;
            case 2 -> 11;
            case 3 -> 77;
            default -> 35;
         };
         ca[i] = (char) (ca[i] ^ key);
      }
      return new String(ca).intern();
   }

   static {
      // The string table is filled before instance and debug are created, so both may use S.
      String[] ss = new String[12];
      for (int index = 0; index < ss.length; index++) {
         ss[index] = decode("");
      }
      strings = ss;
      instance = new MacCalculator();
      debug = Debug.getInstance(decode(""));
      EMPTY_BYTES = new byte[0];
   }

}
