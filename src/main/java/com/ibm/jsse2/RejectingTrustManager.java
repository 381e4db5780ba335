/*
 * Rejects every certificate chain: each of the six client and server check methods, with or
 * without a socket or engine, throws a CertificateException carrying its own message from a table
 * filled once in the static initializer. The single shared instance is built after that table is
 * assigned, so its messages are ready before any check runs. getAcceptedIssuers returns an empty
 * array, so no issuer is offered.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that rejects every certificate chain.
 */
final class RejectingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
	static final X509TrustManager	INSTANCE;

	private static final String	strings[];

	static {
		String[] decoded = new String[6];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		strings = decoded;
		// Created last, after the message table is assigned.
		INSTANCE = new RejectingTrustManager();
	}

	/**
	 * Private, so INSTANCE is the only object of this class.
	 */
	private RejectingTrustManager() {
	}

	/*
	 * XORs every character with a key that repeats every five characters.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys picked by its index modulo 5; for index 7,
		// 7 % 5 = 2 selects 127. The result is interned.
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int xorKey;
			switch (index % 5) {
				case 0:
					xorKey = 64;
					break;
				case 1:
					xorKey = 55;
					break;
				case 2:
					xorKey = 127;
					break;
				case 3:
					xorKey = 99;
					break;
				default:
					xorKey = 11;
					break;
			}
			chars[index] = (char) (chars[index] ^ xorKey);
			index++;
		}
		return new String(chars).intern();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException(strings[2]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException(strings[4]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A new zero-length array on each call, never null.
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		throw new CertificateException(strings[5]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		throw new CertificateException(strings[0]);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		throw new CertificateException(strings[1]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		throw new CertificateException(strings[3]);
	}
}
