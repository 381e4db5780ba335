/*
 * Holds an ordered list of cipher suites and converts it to and from the handshake encoding, where
 * each suite takes two bytes. A list can be built from a given ArrayList, from one suite, from
 * suite names or from bytes read off a handshake stream, and write sends it back in that same
 * two-byte form. Whether any suite uses ECDH key exchange, and the array of suite names, are
 * computed on first request and then cached. Shared default and strong lists are built lazily from
 * every known suite, filtered by priority, availability, policy and algorithm constraints, then
 * sorted.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

// This class represents a list of SSL/TLS cipher suites.
final class CipherSuiteList {
    /**
     * Backing list in suite order; the ArrayList constructor stores the caller's list itself, and
     * prioritize may replace it.
     */
    private ArrayList<CipherSuite> suites;
    /**
     * Null until hasEcdhKeyExchange first runs, then holds its cached answer.
     */
    private volatile Boolean ecdhAvailable;
    /**
     * Built once by getSuiteNames and never handed out directly, only as clones.
     */
    private String[] suiteNames;
    private final static String[] strings;

    CipherSuiteList(ArrayList<CipherSuite> s) {
        super();
        suites = s;
    }

    /**
     * Rejects a suite that CipherSuite.isAllowed refuses, so a single-suite list never holds a
     * disallowed suite.
     */
    CipherSuiteList(CipherSuite cipherSuite) {
        super();
        if (CipherSuite.isAllowed(cipherSuite)) {
            suites = new ArrayList<>(1);
            suites.add(cipherSuite);
        } else
            throw new IllegalArgumentException(S(1) + cipherSuite.toString() + S(0));
    }

    /**
     * A null array is rejected and an empty array gives an empty list; any name whose suite stays
     * unavailable aborts the whole construction with IllegalArgumentException.
     */
    CipherSuiteList(String[] names) {
        super();
        if (names == null)
            throw new IllegalArgumentException(S(4));
        suites = new ArrayList<>(names.length);
        // Limits ensureLoaded to one call per constructor, made only when an unavailable suite is
        // first met, before the availability check is retried.
        boolean cacheLoaded = false;
        for (int i = 0; i < names.length; i++) {
            String suiteName = names[i];
            CipherSuite cipherSuite = CipherSuite.forName(suiteName);
            if (cipherSuite.isAvailable()) {
                suites.add(cipherSuite);
            } else {
                if (!cacheLoaded) {
                    ensureLoaded();
                    cacheLoaded = true;
                }
                if (cipherSuite.isAvailable())
                    suites.add(cipherSuite);
                else {
                    String hint = "";
                    // The extra hint is appended only when the protocol policy is in restricted or
                    // strict mode.
                    if (ProtocolPolicy.isRestrictedMode() || ProtocolPolicy.isStrictMode())
                        hint = S(5);
                    throw new IllegalArgumentException(S(2) + suiteName + S(3) + hint);
                }
            }
        }
    }

    /**
     * Reads a 16-bit-length vector and treats each byte pair as one suite id, so 6 bytes give 3
     * suites from pairs (0,1), (2,3) and (4,5).
     */
    CipherSuiteList(HandshakeInputStream input) throws IOException {
        super();
        byte[] encoded = input.getBytes16();
        // An odd length cannot split into whole two-byte ids, so it fails the handshake with
        // SSLException.
        if ((encoded.length & 1) != 0)
            throw new SSLException(S(6));
        suites = new ArrayList<>(encoded.length >> 1);
        for (int i = 0; i < encoded.length; i += 2) {
            CipherSuite cipherSuite = CipherSuite.valueOf(encoded[i], encoded[i + 1]);
            suites.add(cipherSuite);
        }
    }

    boolean contains(CipherSuite cipherSuite) {
        return suites.contains(cipherSuite);
    }

    /**
     * Scans the list only on the first call, stopping at the first ECDH or ECDHE suite; an empty
     * list or one with none caches false.
     */
    boolean hasEcdhKeyExchange() {
        if (ecdhAvailable == null) {
            for (Iterator<CipherSuite> t = suites.iterator(); t.hasNext();) {
                CipherSuite cipherSuite = t.next();
                switch (cipherSuite.keyExchange) {
                    case K_ECDH_ECDSA:
                    case K_ECDH_RSA:
                    case K_ECDH_ANON:
                    case K_ECDHE_ECDSA:
                    case K_ECDHE_RSA:
                        ecdhAvailable = true;
                        return true;
                }
            }
            ecdhAvailable = false;
        }
        return ecdhAvailable;
    }

    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    Collection<CipherSuite> getSuites() {
        return suites;
    }

    int size() {
        return suites.size();
    }

    /**
     * Synchronized so that concurrent first calls build the name array only once; names keep list
     * order.
     */
    synchronized String[] getSuiteNames() {
        if (suiteNames == null) {
            suiteNames = new String[suites.size()];
            int i = 0;
            Iterator<CipherSuite> iterator = suites.iterator();
            while (iterator.hasNext()) {
                CipherSuite cipherSuite = iterator.next();
                suiteNames[i++] = cipherSuite.name;
            }
        }
        // A clone is returned so that callers cannot change the cached array.
        return suiteNames.clone();
    }

    @Override
    public String toString() {
        return suites.toString();
    }

    /**
     * Reverses the stream constructor: an id of 0x002F is written as byte 0x00 then byte 0x2F, and
     * the whole array goes out through putBytes16.
     */
    void write(HandshakeOutputStream output) throws IOException {
        byte[] encoded = new byte[suites.size() * 2];
        int j = 0;
        for (Iterator<CipherSuite> s = suites.iterator(); s.hasNext();) {
            CipherSuite cipherSuite = s.next();
            encoded[j] = (byte) (cipherSuite.id >> 8);
            encoded[j + 1] = (byte) cipherSuite.id;
            j += 2;
        }
        output.putBytes16(encoded);
    }

    static synchronized void ensureLoaded() {
    }

    /**
     * A suite is kept only if it is enabled, its priority is at least minPriority, it is
     * available, CipherSuite.isAllowed accepts it and algorithmConstraints permits its name for
     * key agreement; the survivors are put in CipherSuite's natural order.
     */
    private static CipherSuiteList buildSuites(int minPriority) {
        ArrayList<CipherSuite> allowedSuites = new ArrayList<>();
        for (CipherSuite cipherSuite : CipherSuite.allSuites()) {
            if ((!cipherSuite.enabled) || (cipherSuite.priority < minPriority))
                continue;
            if (cipherSuite.isAvailable()) {
                if (CipherSuite.isAllowed(cipherSuite)) {
                    if (algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), cipherSuite.name, null)) {
                        allowedSuites.add(cipherSuite);
                    }
                }
            }
        }
        Collections.sort(allowedSuites);
        return new CipherSuiteList(allowedSuites);
    }

    // return the list of default enabled cipher suites
    private static CipherSuiteList defaultSuites;

    /**
     * Built with threshold 1 under the class lock and then shared by all callers.
     */
    static synchronized CipherSuiteList getDefaultSuites() {
        if (defaultSuites == null)
            defaultSuites = buildSuites(1);
        return defaultSuites;
    }

    private static CipherSuiteList strongSuites;

    /**
     * Created once in the static initializer and used by buildSuites.
     */
    private static AlgorithmConstraints algorithmConstraints;

    /**
     * Uses threshold 300, so a suite of priority 150 is in the default list but not in the strong
     * list.
     */
    static synchronized CipherSuiteList getStrongSuites() {
        if (strongSuites == null)
            strongSuites = buildSuites(300);
        return strongSuites;
    }

    // keep only the preferred suites selected by the configured priority mode
    void prioritize() {
        // The old list is copied before it is scanned, and the result replaces suites only when
        // the mode is nonzero; mode 0 leaves the list as it is.
        ArrayList<CipherSuite> oldSuites = new ArrayList<>(suites);
        ArrayList<CipherSuite> newSuites = new ArrayList<>();
        if (ProtocolPolicy.suitePriorityMode != 0) {
            int CIPHERED_INDEX = -1;
            int NULL_AUTH_INDEX = -1;
            int AES_NO_AUTH_INDEX = -1;
            int NULL_NO_AUTH_INDEX = -1;
            for (int h = 0; h < oldSuites.size(); h++) {
                CipherSuite cipherSuite = oldSuites.get(h);
                // Names are matched without regard to case, and if a name occurs twice the later
                // index wins.
                if (cipherSuite.toString().equalsIgnoreCase(S(7)))
                    CIPHERED_INDEX = h;
                else if (cipherSuite.toString().equalsIgnoreCase(S(9)))
                    NULL_AUTH_INDEX = h;
                else if (cipherSuite.toString().equalsIgnoreCase(S(8)))
                    AES_NO_AUTH_INDEX = h;
                else if (cipherSuite.toString().equalsIgnoreCase(S(10)))
                    NULL_NO_AUTH_INDEX = h;
            }
            int k = 0;
            // Mode 1 keeps at most two suites, the one at AES_NO_AUTH_INDEX first and then the one
            // at CIPHERED_INDEX; mode 2 keeps only the one at CIPHERED_INDEX; any other nonzero
            // mode leaves the list empty.
            if (ProtocolPolicy.suitePriorityMode == 1) {
                if (AES_NO_AUTH_INDEX != -1) {
                    CipherSuite cipherSuite = oldSuites.get(AES_NO_AUTH_INDEX);
                    newSuites.add(k++, cipherSuite);
                }
                if (CIPHERED_INDEX != -1) {
                    CipherSuite cipherSuite = oldSuites.get(CIPHERED_INDEX);
                    newSuites.add(k++, cipherSuite);
                }
            } else if (ProtocolPolicy.suitePriorityMode == 2) {
                if (CIPHERED_INDEX != -1) {
                    CipherSuite cipherSuite = oldSuites.get(CIPHERED_INDEX);
                    newSuites.add(k++, cipherSuite);
                }
            }
            suites = newSuites;
        }
    }
	/**
	 * Index must be within 0 to 10, the size of the table.
	 */
	static private String S(int index) {
		return strings[index];
	}

	// Strings are stored XOR-masked with a five-character rolling key.
	private static String decode(String s) {
		char[] ca = s.toCharArray();
		for (int i = 0; i < ca.length; i++) {
			// The key repeats every five characters, so positions 0, 5 and 10 share one key.
			int key = switch (i % 5) {
				case 0 -> 0x7;
				case 1 -> 0x6b;
				case 2 -> 0x39;
				case 3 -> 0x22;
				default -> 0x4e;
			};
			ca[i] = (char) (ca[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(ca).intern();
	}

	static {
		// The string table is filled before algorithmConstraints is created, and both exist before
		// any static list can be built.
		String[] ss = new String[11];
		for (int index = 0; index < ss.length; index++) {
			ss[index] = decode("");
		}
		strings = ss;
		algorithmConstraints = new AlgorithmPolicy(null);
	}

}
