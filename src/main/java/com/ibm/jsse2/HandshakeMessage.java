/*
 * Models the SSL/TLS handshake messages. Each concrete subclass either builds a message from local
 * state, to send it, or parses one from a HandshakeInputStream, and then reports its body length,
 * writes its body and prints a debug trace. The final write method frames every body with a type
 * byte and a 24-bit length taken from getLength, so each getLength must count exactly the bytes
 * its writeBody emits. Comparisons against ProtocolVersion decide the layout: from TLS 1.2 a hash
 * and signature pair travels on the wire, while older versions pick the signer from the key
 * algorithm and sign MD5/SHA digests. Key-exchange messages sign the client nonce, then the server
 * nonce, then their parameters, in the same order when signing and when verifying.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Base of every handshake message. Subclasses supply the type code, body length, body bytes and
 * trace output, and write is the single final path that puts a whole message on a stream.
 */
public abstract class HandshakeMessage
{
	/**
	 * Type codes that write emits as the first byte of a message and that each subclass returns
	 * from getType.
	 */
	static final byte	HELLO_REQUEST			= 0;
	static final byte	CLIENT_HELLO			= 1;
	static final byte	SERVER_HELLO			= 2;
	static final byte	CERTIFICATE				= 11;
	static final byte	SERVER_KEY_EXCHANGE		= 12;
	static final byte	CERTIFICATE_REQUEST		= 13;
	static final byte	SERVER_HELLO_DONE		= 14;
	static final byte	CERTIFICATE_VERIFY		= 15;
	static final byte	CLIENT_KEY_EXCHANGE		= 16;
	static final byte	FINISHED				= 20;
	
	/**
	 * The print methods treat a null value as tracing switched off and skip all detail output, so
	 * Debug.isOn is never reached while this is null.
	 */
	public static final Debug	DEBUG;
	
	/**
	 * Pads for the keyed digest in CertificateVerify.updateHmac: 48 bytes for MD5 and 40 for SHA,
	 * filled with 0x36 for the inner pass and 0x5c for the outer pass. They are used only on paths
	 * taken below TLS 1.0.
	 */
	static final byte[]	IPAD_MD5;
	static final byte[]	OPAD_MD5;
	static final byte[]	IPAD_SHA;
	static final byte[]	OPAD_SHA;
	
	/**
	 * Text fragments placed around the type and length in the oversize error raised by write.
	 */
	private static final String[]	STRINGS;
	
	/**
	 * Runs once at class load, before any message can be written or printed, so DEBUG and the pads
	 * are ready for every subclass.
	 */
	static
	{
		final int[] key =
		{ 105, 38, 43, 68, 7 };
		STRINGS = new String[]
		{ decode("", key), decode("", key) };
		DEBUG = Debug.getInstance(decode("", key));
		IPAD_MD5 = filledBytes(0x36, 0x30);
		OPAD_MD5 = filledBytes(0x5c, 0x30);
		IPAD_SHA = filledBytes(0x36, 0x28);
		OPAD_SHA = filledBytes(0x5c, 0x28);
	}
	
	HandshakeMessage()
	{
	}
	
	/*
	 * Restores an encoded string literal by XOR-ing each character with a
	 * five-value key, chosen by the character's position.
	 */
	private static String decode(final String encoded, final int[] key)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// The key repeats every five characters, so position 7 is combined with key[2] and
			// position 10 with key[0].
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		// intern returns the canonical instance, so equal texts decoded by different classes share
		// one String object.
		return new String(chars).intern();
	}
	
	/**
	 * Emits type, then length, then body. getLength is read once here, and writeBody must produce
	 * exactly that many bytes or the length header will not match the body.
	 */
	final void write(final HandshakeOutputStream s) throws IOException
	{
		final int len = getLength();
		// A length of 2^24 (16,777,216) or more cannot fit in three bytes, so the message is
		// rejected before any byte reaches the stream.
		if (len >= (1 << 24))
		{
			throw new SSLException(STRINGS[0] + getType() + STRINGS[1] + len);
		}
		s.write(getType());
		s.putInt24(len);
		writeBody(s);
	}
	
	abstract int getType();
	
	abstract int getLength();
	
	abstract void writeBody(HandshakeOutputStream s) throws IOException;
	
	abstract void print(PrintStream s) throws IOException;
	
	/**
	 * BigInteger.toByteArray gives two's-complement bytes and prepends a zero byte when the top
	 * bit of the magnitude is set. That byte is removed so the wire carries only the unsigned
	 * magnitude. For example, 255 encodes as {0x00, 0xFF} and comes back as {0xFF}. Zero encodes
	 * as {0x00} and is kept, because the check needs more than one byte.
	 */
	static byte[] toUnsignedBytes(final BigInteger big)
	{
		byte[] b = big.toByteArray();
		if (b.length > 1 && b[0] == 0)
		{
			final byte[] n = new byte[b.length - 1];
			System.arraycopy(b, 1, n, 0, n.length);
			b = n;
		}
		return b;
	}
	
	private static byte[] filledBytes(final int val, final int cnt)
	{
		final byte[] result = new byte[cnt];
		Arrays.fill(result, (byte) val);
		return result;
	}
	
	/**
	 * Has an empty body: getLength is 0 and writeBody and the parsing constructor neither write
	 * nor read anything.
	 */
	static final class HelloRequest extends HandshakeMessage
	{
		private static final String	HEADER;
		
		static
		{
			final int[] key =
			{ 1, 118, 8, 47, 33 };
			HEADER = decode("", key);
		}
		
		@Override
		int getType()
		{
			return HELLO_REQUEST;
		}
		
		HelloRequest()
		{
		}
		
		@Override
		int getLength()
		{
			return 0;
		}
		
		/**
		 * The body is empty, so there is nothing to read from the stream.
		 */
		HelloRequest(final HandshakeInputStream in) throws IOException
		{
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(HEADER);
		}
	}
	
	/**
	 * Client hello. The fields are public to the package, and getLength recomputes from them on
	 * every call, so changing a field before write changes the encoded length.
	 */
	static final class ClientHello extends HandshakeMessage
	{
		ProtocolVersion	protocolVersion;
		HandshakeRandom	random;
		SessionId		sessionId;
		CipherSuiteList	cipherSuites;
		byte[]			compressionMethods;
		/**
		 * Starts empty; the parsing constructor replaces it only when bytes remain after the fixed
		 * fields.
		 */
		ExtensionList	extensions	= new ExtensionList();
		
		/**
		 * The only compression list offered by locally built hellos: a single method, 0. The array
		 * is shared, not copied.
		 */
		private static final byte[]		NULL_COMPRESSION;
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 21, 8, 88, 102, 6 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key) };
			NULL_COMPRESSION = new byte[]
			{ 0 };
		}
		
		@Override
		int getType()
		{
			return CLIENT_HELLO;
		}
		
		/**
		 * Named-group and ExtensionType.DEFAULT extensions are added only when the offered suites
		 * include ECDH key exchange. Below TLS 1.2 the default group list is used. At TLS 1.2 and
		 * above, ProtocolPolicy.mode 0 also uses the default list, mode 1 offers groups {23, 24},
		 * and any other mode offers {24}.
		 */
		ClientHello(final SecureRandom generator, final ProtocolVersion version,
				final SessionId sessionId,
				final CipherSuiteList cipherSuites)
		{
			this.protocolVersion = version;
			this.sessionId = sessionId;
			this.cipherSuites = cipherSuites;
			if (cipherSuites.hasEcdhKeyExchange())
			{
				if (version.v >= ProtocolVersion.TLS12.v)
				{
					if (ProtocolPolicy.mode == 0)
					{
						this.extensions.add(NamedGroupsExtension.DEFAULT);
					}
					else
					{
						int[] supported = null;
						if (ProtocolPolicy.mode == 1)
						{
							supported = new int[]
							{ 23, 24 };
						}
						else
						{
							supported = new int[]
							{ 24 };
						}
						this.extensions
								.add(new NamedGroupsExtension(supported));
					}
				}
				else
				{
					this.extensions.add(NamedGroupsExtension.DEFAULT);
				}
				this.extensions.add(ExtensionType.DEFAULT);
			}
			// The random is drawn from the caller's generator once, at construction, so rewriting
			// the same hello repeats the same random.
			this.random = new HandshakeRandom(generator);
			this.compressionMethods = ClientHello.NULL_COMPRESSION;
		}
		
		@Override
		int getLength()
		{
			// 38 counts the fixed fields: 2 version bytes, a 32-byte random, a 1-byte session id
			// length, a 2-byte suite list length and a 1-byte compression list length. With an
			// empty session id, 10 suites and one compression method, the result is 38 + 0 + 20 +
			// 1 = 59, plus the extensions.
			return 38 + this.sessionId.length()
					+ this.cipherSuites.size() * 2
					+ this.compressionMethods.length
					+ this.extensions.length();
		}
		
		ClientHello(final HandshakeInputStream input,
				final int messageLength) throws IOException
		{
			// Java evaluates arguments from left to right, so the first byte read is the major
			// version and the second is the minor.
			this.protocolVersion = ProtocolVersion
					.valueOf(input.getInt8(), input.getInt8());
			this.random = new HandshakeRandom(input);
			this.sessionId = new SessionId(input.getBytes8());
			this.cipherSuites = new CipherSuiteList(input);
			this.compressionMethods = input.getBytes8();
			// At this point the extension list is still the initial empty one, so getLength
			// measures only what has been read. Any difference from the announced message length
			// means extension bytes follow.
			if (getLength() != messageLength)
			{
				this.extensions = new ExtensionList(input);
			}
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			// Writes the fields in the same order the parsing constructor reads them.
			s.putInt8(this.protocolVersion.major);
			s.putInt8(this.protocolVersion.minor);
			this.random.write(s);
			s.putBytes8(this.sessionId.getId());
			this.cipherSuites.write(s);
			s.putBytes8(this.compressionMethods);
			this.extensions.write(s);
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(STRINGS[2] + this.protocolVersion);
			// With tracing off, only the version line is printed.
			if (HandshakeMessage.DEBUG == null)
			{
				return;
			}
			if (Debug.isOn(STRINGS[1]))
			{
				out.print(STRINGS[3]);
				this.random.print(out);
				out.print(STRINGS[6]);
				out.println(this.sessionId);
				out.println(STRINGS[0] + this.cipherSuites);
				Debug.println(out, STRINGS[4], this.compressionMethods);
				this.extensions.print(out);
				out.println(STRINGS[5]);
			}
		}
		
		CipherSuiteList getCipherSuites()
		{
			return this.cipherSuites;
		}
		
		/**
		 * The extension is appended after any extensions the constructor added. If building it
		 * throws IOException, the exception is dropped and the hello is sent without it.
		 */
		void addServerNameExtension(final List<SNIServerName> serverNames)
		{
			try
			{
				this.extensions
						.add(new ServerNameExtension(serverNames));
			}
			catch (final IOException ioe)
			{
			}
		}
		
		/**
		 * Replaces the suite list. Because getLength recomputes from the current list, the new
		 * size is counted on the next write.
		 */
		void setCipherSuites(final CipherSuiteList cipherSuites)
		{
			this.cipherSuites = cipherSuites;
		}
		
		void addSignatureAlgorithmsExtension(
				final Collection<SignatureAndHashAlgorithm> schemes)
		{
			this.extensions.add(new SignatureAlgorithmsExtension(schemes));
		}
	}
	
	/**
	 * Server hello. It can be filled field by field after the no-argument constructor or parsed
	 * from input. Either way protocolVersion, random, sessionId and cipherSuite must be set before
	 * write.
	 */
	static final class ServerHello extends HandshakeMessage
	{
		ProtocolVersion		protocolVersion;
		HandshakeRandom		random;
		SessionId			sessionId;
		CipherSuite			cipherSuite;
		byte				compressionMethod;
		ExtensionList		extensions	= new ExtensionList();
		int					extensionsLength;
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 46, 108, 32, 64, 110 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key) };
		}
		
		@Override
		int getType()
		{
			return SERVER_HELLO;
		}
		
		@Override
		int getLength()
		{
			// 38 counts 2 version bytes, a 32-byte random, a 1-byte session id length, 2 suite
			// bytes and 1 compression byte.
			return 38 + this.sessionId.length() + this.extensions
					.length();
		}
		
		ServerHello()
		{
		}
		
		/**
		 * Uses the same extension detection as ClientHello: a length mismatch after the fixed
		 * fields means an extension block follows.
		 */
		ServerHello(final HandshakeInputStream s, final int messageLength)
				throws IOException
		{
			this.protocolVersion = ProtocolVersion.valueOf(s.getInt8(),
					s.getInt8());
			this.random = new HandshakeRandom(s);
			this.sessionId = new SessionId(s.getBytes8());
			// The suite is looked up from its high byte followed by its low byte.
			this.cipherSuite = CipherSuite.valueOf(s.getInt8(),
					s.getInt8());
			this.compressionMethod = (byte) s.getInt8();
			if (getLength() != messageLength)
			{
				this.extensions = new ExtensionList(s);
			}
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			s.putInt8(this.protocolVersion.major);
			s.putInt8(this.protocolVersion.minor);
			this.random.write(s);
			s.putBytes8(this.sessionId.getId());
			// The 16-bit suite id is split into its high and low bytes. For example, id 0x002F is
			// written as 0x00, then 0x2F.
			s.putInt8(this.cipherSuite.id >> 8);
			s.putInt8(this.cipherSuite.id & 0xff);
			s.putInt8(this.compressionMethod);
			this.extensions.write(s);
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(STRINGS[0] + this.protocolVersion);
			if (HandshakeMessage.DEBUG == null)
			{
				return;
			}
			if (Debug.isOn(STRINGS[4]))
			{
				out.print(STRINGS[5]);
				this.random.print(out);
				out.print(STRINGS[2]);
				out.println(this.sessionId);
				out.println(STRINGS[6] + this.cipherSuite);
				out.println(STRINGS[1] + this.compressionMethod);
				this.extensions.print(out);
				out.println(STRINGS[3]);
			}
		}
	}
	
	/**
	 * Carries a chain of X.509 certificates. Encoded forms are produced lazily by getLength and
	 * reused by writeBody.
	 */
	static final class CertificateMessage extends HandshakeMessage
	{
		@Override
		int getType()
		{
			return CERTIFICATE;
		}
		
		private X509Certificate[]	certificates;
		private List<byte[]>		encodedCerts;
		private int					length;
		
		CertificateMessage(final X509Certificate[] certificates)
		{
			this.certificates = certificates;
		}
		
		/**
		 * Reads a 24-bit total list length, then entries that each have a 3-byte length prefix.
		 * For entries of 500 and 700 bytes the total is 1206: after the first entry 503 remains,
		 * and after the second 0, which ends the loop. The factory is created on the first entry
		 * only, so an empty list never creates one.
		 */
		CertificateMessage(final HandshakeInputStream input)
				throws IOException
		{
			int remaining = input.getInt24();
			final List<Certificate> v = new ArrayList<>(4);
			CertificateFactory cf = null;
			while (remaining > 0)
			{
				final byte[] encodedCert = input.getBytes24();
				remaining -= 3 + encodedCert.length;
				try
				{
					if (cf == null)
					{
						cf = CertificateFactory.getInstance(STRINGS[0],
								STRINGS[1]);
					}
					v.add(cf.generateCertificate(
							new ByteArrayInputStream(encodedCert)));
				}
				catch (final CertificateException e)
				{
					// Certificate parse errors become protocol errors, while a missing provider
					// becomes a plain SSLException. Both keep the original exception as their
					// cause.
					final SSLProtocolException spe = new SSLProtocolException(
							e.getMessage());
					spe.initCause(e);
					throw spe;
				}
				catch (final NoSuchProviderException e)
				{
					final SSLException spe = new SSLException(e.getMessage());
					spe.initCause(e);
					throw spe;
				}
			}
			// Each generated certificate must be an X509Certificate, or toArray throws
			// ArrayStoreException.
			this.certificates = v
					.toArray(new X509Certificate[v.size()]);
		}
		
		/**
		 * Encodes every certificate once and caches the bytes together with the total: 3 bytes for
		 * the list length plus, per certificate, 3 bytes of prefix and its encoding. For
		 * certificates of 500 and 700 bytes this is 3 + 503 + 703 = 1209. The cache relies on
		 * certificates not changing after construction.
		 */
		@Override
		int getLength()
		{
			if (this.encodedCerts == null)
			{
				this.length = 3;
				this.encodedCerts = new ArrayList<>(
						this.certificates.length);
				try
				{
					for (final X509Certificate cert : this.certificates)
					{
						final byte[] encoded = cert.getEncoded();
						this.encodedCerts.add(encoded);
						this.length += encoded.length + 3;
					}
				}
				catch (final CertificateEncodingException e)
				{
					// Clears the partial cache so a later call starts again instead of writing an
					// incomplete list.
					this.encodedCerts = null;
					throw new RuntimeException(STRINGS[7],
							e);
				}
			}
			return this.length;
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			// Calling getLength guarantees that encodedCerts is filled. The list length excludes
			// its own 3-byte header, so in the example above 1206 is written.
			s.putInt24(getLength() - 3);
			for (final byte[] encoded : this.encodedCerts)
			{
				s.putBytes24(encoded);
			}
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(STRINGS[4]);
			if (HandshakeMessage.DEBUG != null)
			{
				if (Debug.isOn(STRINGS[2]))
				{
					for (int i = 0; i < this.certificates.length; ++i)
					{
						out.println(
								STRINGS[5] + i
										+ STRINGS[6]
										+ this.certificates[i]);
					}
					out.println(STRINGS[3]);
				}
			}
		}
		
		X509Certificate[] getCertificates()
		{
			// Returns a copy of the array so callers cannot replace its entries. The certificate
			// objects themselves are shared.
			return this.certificates.clone();
		}
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 16, 80, 26, 57, 27 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key) };
		}
	}
	
	/**
	 * Has an empty body: its length is 0 and nothing is read or written.
	 */
	static final class ServerHelloDone extends HandshakeMessage
	{
		private static final String	HEADER;
		
		static
		{
			final int[] key =
			{ 53, 99, 70, 55, 5 };
			HEADER = decode("", key);
		}
		
		@Override
		int getType()
		{
			return SERVER_HELLO_DONE;
		}
		
		ServerHelloDone()
		{
		}
		
		@Override
		int getLength()
		{
			return 0;
		}
		
		ServerHelloDone(final HandshakeInputStream in)
		{
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(HEADER);
		}
	}
	
	static final class CertificateRequest extends HandshakeMessage
	{
		/**
		 * Certificate type codes. They are written into certificateTypes and mapped to text by
		 * print.
		 */
		static final int								CT_RSA_SIGN				= 1;
		static final int								CT_DSS_SIGN				= 2;
		static final int								CT_RSA_FIXED_DH			= 3;
		static final int								CT_DSS_FIXED_DH			= 4;
		static final int								CT_RSA_EPHEMERAL_DH		= 5;
		static final int								CT_DSS_EPHEMERAL_DH		= 6;
		static final int								CT_ECDSA_SIGN			= 64;
		static final int								CT_RSA_FIXED_ECDH		= 65;
		static final int								CT_ECDSA_FIXED_ECDH		= 66;
		/**
		 * Shared lists the building constructor picks from. They are assigned without copying, so
		 * they must not be modified.
		 */
		private static final byte[]						CERT_TYPES_RSA_DSA;
		private static final byte[]						CERT_TYPES_EMPTY;
		private static final byte[]						CERT_TYPES_ECDSA;
		private static final byte[]						CERT_TYPES_NONE;
		byte[]											certificateTypes;
		DistinguishedName[]								distinguishedNames;
		ProtocolVersion									protocolVersion;
		/**
		 * For a built request, a copy of the caller's schemes; for a parsed request, the pairs in
		 * wire order. It is empty below TLS 1.2.
		 */
		private Collection<SignatureAndHashAlgorithm>	signatureAlgorithms;
		/**
		 * Byte length of the algorithm list as written after its 2-byte header.
		 */
		private int										signatureAlgorithmsLength;
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 125, 61, 49, 53, 40 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key) };
			CERT_TYPES_RSA_DSA = new byte[]
			{ CT_RSA_SIGN, CT_DSS_SIGN };
			CERT_TYPES_EMPTY = new byte[]
			{};
			CERT_TYPES_ECDSA = new byte[]
			{ CT_ECDSA_SIGN };
			CERT_TYPES_NONE = new byte[]
			{};
		}
		
		/**
		 * Builds one distinguished name per CA subject. ProtocolPolicy.mode 1 or 2 requests ECDSA
		 * certificates only; otherwise a restricted CryptoFactory requests no types, and the
		 * default requests RSA and DSS.
		 */
		CertificateRequest(final X509Certificate[] ca,
				final CipherSuite.AuthType authType,
				final Collection<SignatureAndHashAlgorithm> signatureSchemes,
				final ProtocolVersion protocolVersion) throws IOException
		{
			this.protocolVersion = protocolVersion;
			this.distinguishedNames = new DistinguishedName[ca.length];
			for (int i = 0; i < ca.length; ++i)
			{
				this.distinguishedNames[i] = new DistinguishedName(
						ca[i].getSubjectX500Principal());
			}
			if (ProtocolPolicy.mode == 1)
			{
				this.certificateTypes = CertificateRequest.CERT_TYPES_ECDSA;
			}
			else if (ProtocolPolicy.mode == 2)
			{
				this.certificateTypes = CertificateRequest.CERT_TYPES_ECDSA;
			}
			else if (CryptoFactory.isRestricted())
			{
				this.certificateTypes = CertificateRequest.CERT_TYPES_EMPTY;
			}
			else
			{
				this.certificateTypes = CertificateRequest.CERT_TYPES_RSA_DSA;
			}
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				// TLS 1.2 requires at least one scheme, so a null or empty collection fails here
				// rather than producing an empty list on the wire.
				if (signatureSchemes == null
						|| signatureSchemes.isEmpty())
				{
					throw new SSLProtocolException(STRINGS[0]);
				}
				// Copying the collection isolates this request from later changes by the caller.
				// The byte length must equal the two bytes writeBody emits for each entry.
				this.signatureAlgorithms = new ArrayList<>(
						signatureSchemes);
				this.signatureAlgorithmsLength = SignatureAndHashAlgorithm
						.sizeInRecord()
						* this.signatureAlgorithms.size();
			}
			else
			{
				this.signatureAlgorithms = new ArrayList<>();
				this.signatureAlgorithmsLength = 0;
			}
		}
		
		@Override
		int getType()
		{
			return CERTIFICATE_REQUEST;
		}
		
		@Override
		int getLength()
		{
			// Counts 1 byte for the type list length plus the types, 2 bytes for the name list
			// length, at TLS 1.2 a 2-byte algorithm list length plus its bytes, and each name with
			// its 2-byte prefix. With 2 types, 3 algorithms (6 bytes) and one 100-byte name at TLS
			// 1.2, the total is 3 + 2 + 8 + 102 = 115.
			int len = 1 + this.certificateTypes.length;
			len += 2;
			if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				len += this.signatureAlgorithmsLength + 2;
			}
			for (int i = 0; i < this.distinguishedNames.length; ++i)
			{
				len += this.distinguishedNames[i].length();
			}
			return len;
		}
		
		CertificateRequest(final HandshakeInputStream input,
				final ProtocolVersion protocolVersion) throws IOException
		{
			this.protocolVersion = protocolVersion;
			this.certificateTypes = input.getBytes8();
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				this.signatureAlgorithmsLength = input.getInt16();
				// A list shorter than one hash and signature pair is rejected.
				if (this.signatureAlgorithmsLength < 2)
				{
					throw new SSLProtocolException(STRINGS[1]);
				}
				this.signatureAlgorithms = new ArrayList<>();
				int remaining = this.signatureAlgorithmsLength;
				int id = 0;
				// Reads pairs while at least two bytes remain. A running index starting at 1, in
				// arrival order, is passed as the third argument to valueOf.
				while (remaining > 1)
				{
					final int hash = input.getInt8();
					final int signature = input.getInt8();
					++id;
					this.signatureAlgorithms.add(SignatureAndHashAlgorithm
							.valueOf(hash, signature, id));
					remaining -= 2;
				}
				// An odd length leaves one byte over, so it is rejected. For example, 7 gives
				// three pairs with 1 byte left.
				if (remaining != 0)
				{
					throw new SSLProtocolException(STRINGS[2]);
				}
			}
			else
			{
				this.signatureAlgorithms = new ArrayList<>();
				this.signatureAlgorithmsLength = 0;
			}
			int remaining = input.getInt16();
			final List<DistinguishedName> v = new ArrayList<>();
			// Fewer than three bytes cannot hold a 2-byte prefix and a name byte, so the loop
			// stops there. remaining != 0 then rejects both a leftover and an overshoot that made
			// it negative.
			while (remaining >= 3)
			{
				final DistinguishedName dn = new DistinguishedName(input);
				v.add(dn);
				remaining -= dn.length();
			}
			if (remaining != 0)
			{
				throw new SSLProtocolException(STRINGS[3]);
			}
			this.distinguishedNames = v
					.toArray(new DistinguishedName[v.size()]);
		}
		
		X500Principal[] getDistinguishedNames() throws IOException
		{
			// Converts each stored encoding. A malformed name surfaces as the SSLProtocolException
			// raised by toPrincipal.
			final X500Principal[] ret = new X500Principal[this.distinguishedNames.length];
			for (int i = 0; i < this.distinguishedNames.length; ++i)
			{
				ret[i] = this.distinguishedNames[i].toPrincipal();
			}
			return ret;
		}
		
		Collection<SignatureAndHashAlgorithm> getSignatureAlgorithms()
		{
			// Returns the stored list itself, not a copy, so changes by a caller affect this
			// message.
			return this.signatureAlgorithms;
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			// The layout matches the parsing constructor: types, then algorithms at TLS 1.2, then
			// names.
			s.putBytes8(this.certificateTypes);
			if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				s.putInt16(this.signatureAlgorithmsLength);
				for (final SignatureAndHashAlgorithm algorithm : this.signatureAlgorithms)
				{
					s.putInt8(algorithm.getHashValue());
					s.putInt8(algorithm.getSignatureValue());
				}
			}
			// The name list total is recomputed here from the same per-name lengths getLength
			// adds, so the header agrees with the names written after it.
			int dnLen = 0;
			for (int i = 0; i < this.distinguishedNames.length; ++i)
			{
				dnLen += this.distinguishedNames[i].length();
			}
			s.putInt16(dnLen);
			for (int i = 0; i < this.distinguishedNames.length; ++i)
			{
				this.distinguishedNames[i].write(s);
			}
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			// The header line prints regardless of tracing; the details require DEBUG set and the
			// matching debug option on.
			out.println(STRINGS[4]);
			if (HandshakeMessage.DEBUG != null && Debug.isOn(STRINGS[17]))
			{
				out.print(STRINGS[8]);
				for (int i = 0; i < this.certificateTypes.length; ++i)
				{
					switch (this.certificateTypes[i])
					{
					case CertificateRequest.CT_RSA_SIGN:
					{
						out.print(STRINGS[13]);
						break;
					}
					case CertificateRequest.CT_DSS_SIGN:
					{
						out.print(STRINGS[14]);
						break;
					}
					case CertificateRequest.CT_RSA_FIXED_DH:
					{
						out.print(STRINGS[16]);
						break;
					}
					case CertificateRequest.CT_DSS_FIXED_DH:
					{
						out.print(STRINGS[6]);
						break;
					}
					case CertificateRequest.CT_RSA_EPHEMERAL_DH:
					{
						out.print(STRINGS[20]);
						break;
					}
					case CertificateRequest.CT_DSS_EPHEMERAL_DH:
					{
						out.print(STRINGS[21]);
						break;
					}
					case CertificateRequest.CT_ECDSA_SIGN:
					{
						out.print(STRINGS[10]);
						break;
					}
					case CertificateRequest.CT_RSA_FIXED_ECDH:
					{
						out.print(STRINGS[9]);
						break;
					}
					case CertificateRequest.CT_ECDSA_FIXED_ECDH:
					{
						out.print(STRINGS[22]);
						break;
					}
					// An unknown code is printed as a signed byte and as its unsigned value. For
					// example, byte -1 prints -1 and then 255.
					default:
					{
						out.print(STRINGS[18] + this.certificateTypes[i]);
						out.print(
								STRINGS[12]
										+ (this.certificateTypes[i] & 0xFF));
						break;
					}
					}
					// The separator goes between entries, never after the last one.
					if (i != this.certificateTypes.length - 1)
					{
						out.print(STRINGS[15]);
					}
				}
				out.println();
				if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
				{
					final StringBuffer buffer = new StringBuffer();
					// The flag puts the separator only before the second and later names, so a
					// single name prints without one.
					boolean opened = false;
					for (final SignatureAndHashAlgorithm signatureAlgorithm : this.signatureAlgorithms)
					{
						if (opened)
						{
							buffer.append(STRINGS[5]
									+ signatureAlgorithm.getAlgorithmName());
						}
						else
						{
							buffer.append(signatureAlgorithm.getAlgorithmName());
							opened = true;
						}
					}
					out.println(STRINGS[7] + buffer);
				}
				out.println(STRINGS[19]);
				if (this.distinguishedNames.length == 0)
				{
					out.println(STRINGS[11]);
				}
				else
				{
					for (int i = 0; i < this.distinguishedNames.length; ++i)
					{
						this.distinguishedNames[i].print(out);
					}
				}
			}
		}
	}
	
	/**
	 * Holds the raw encoding of one X.500 name. Parsed bytes are stored unchecked; they are
	 * checked only when turned into an X500Principal.
	 */
	static final class DistinguishedName
	{
		byte[]	name;
		
		DistinguishedName(final HandshakeInputStream input) throws IOException
		{
			this.name = input.getBytes16();
		}
		
		DistinguishedName(final X500Principal principal)
		{
			this.name = principal.getEncoded();
		}
		
		X500Principal toPrincipal() throws IOException
		{
			try
			{
				return new X500Principal(this.name);
			}
			catch (final IllegalArgumentException e)
			{
				final SSLProtocolException spe = new SSLProtocolException(
						e.getMessage());
				spe.initCause(e);
				throw spe;
			}
		}
		
		int length()
		{
			// Includes the 2-byte length prefix that write adds through putBytes16.
			return 2 + this.name.length;
		}
		
		void write(final HandshakeOutputStream s) throws IOException
		{
			s.putBytes16(this.name);
		}
		
		void print(final PrintStream out) throws IOException
		{
			// Builds the principal directly, so a malformed name throws IllegalArgumentException
			// here instead of the SSLProtocolException that toPrincipal raises.
			final X500Principal principal = new X500Principal(this.name);
			out.println("" + principal.toString() + "");
		}
	}
	
	/**
	 * Proves possession of the private key by signing handshake data. The building constructor
	 * signs, and verify recomputes the same input with the peer's public key.
	 */
	static final class CertificateVerify extends HandshakeMessage
	{
		private byte[]							signature;
		ProtocolVersion							protocolVersion;
		private SignatureAndHashAlgorithm		signatureAlgorithm	= null;
		
		/**
		 * At TLS 1.2 the signer comes from signAlg; below it, it is chosen from the private key's
		 * algorithm. The steps initSign, feedSignature and sign must run in this order.
		 */
		CertificateVerify(final ProtocolVersion protocolVersion,
				final HandshakeHash handshakeHash,
				final PrivateKey privateKey, final SecretKey masterKey,
				final SecureRandom sr,
				final SignatureAndHashAlgorithm signAlg)
				throws GeneralSecurityException
		{
			this.protocolVersion = protocolVersion;
			final String algorithm = privateKey.getAlgorithm();
			SignatureWrapper signature = null;
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				this.signatureAlgorithm = signAlg;
				signature = new SignatureWrapper(
						this.signatureAlgorithm.getAlgorithmName(),
						protocolVersion);
			}
			else
			{
				signature = createSignature(protocolVersion,
						algorithm);
			}
			signature.initSign(privateKey, sr);
			feedSignature(signature, protocolVersion, handshakeHash,
					algorithm, masterKey);
			this.signature = signature.sign();
		}
		
		@Override
		int getType()
		{
			return CERTIFICATE_VERIFY;
		}
		
		@Override
		int getLength()
		{
			// 2 bytes of signature length prefix, plus the hash and signature pair at TLS 1.2,
			// plus the signature bytes.
			int len = 2;
			if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				len += SignatureAndHashAlgorithm.sizeInRecord();
			}
			return len + this.signature.length;
		}
		
		CertificateVerify(final HandshakeInputStream input,
				final Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs,
				final ProtocolVersion protocolVersion) throws IOException
		{
			this.protocolVersion = protocolVersion;
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				final int hash = input.getInt8();
				final int signature = input.getInt8();
				// A pair the local side does not support is rejected before the signature is read.
				// Here 0 is passed as the third argument to valueOf.
				this.signatureAlgorithm = SignatureAndHashAlgorithm
						.valueOf(hash, signature, 0);
				if (!localSupportedSignAlgs
						.contains(this.signatureAlgorithm))
				{
					throw new SSLHandshakeException(STRINGS[11]);
				}
			}
			this.signature = input.getBytes16();
		}
		
		SignatureAndHashAlgorithm getSignatureAlgorithm()
		{
			return this.signatureAlgorithm;
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				s.putInt8(this.signatureAlgorithm.getHashValue());
				s.putInt8(this.signatureAlgorithm.getSignatureValue());
			}
			s.putBytes16(this.signature);
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(STRINGS[2]);
			if (HandshakeMessage.DEBUG != null)
			{
				if (Debug.isOn(STRINGS[1]))
				{
					if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
					{
						out.println(STRINGS[3]
								+ this.signatureAlgorithm
										.getAlgorithmName());
					}
				}
			}
		}
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 82, 5, 59, 119, 80 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key) };
		}
		
		/**
		 * Mirrors the signing constructor with the public key. The caller's version decides the
		 * layout, and at TLS 1.2 the stored signatureAlgorithm chooses the verifier.
		 */
		boolean verify(final ProtocolVersion protocolVersion,
				final HandshakeHash handshakeHash, final PublicKey publicKey,
				final SecretKey masterKey) throws GeneralSecurityException
		{
			final String algorithm = publicKey.getAlgorithm();
			SignatureWrapper signature = null;
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				signature = new SignatureWrapper(
						this.signatureAlgorithm.getAlgorithmName(),
						protocolVersion);
			}
			else
			{
				signature = createSignature(protocolVersion,
						algorithm);
			}
			signature.initVerify(publicKey);
			feedSignature(signature, protocolVersion, handshakeHash,
					algorithm, masterKey);
			return signature.verify(this.signature);
		}
		
		/**
		 * Switches on hashCode for speed, then checks equals, so another string with the same hash
		 * falls through. A key algorithm that matches no case raises a SignatureException naming
		 * it.
		 */
		private static SignatureWrapper createSignature(
				final ProtocolVersion protocolVersion, final String keyAlg)
				throws GeneralSecurityException
		{
			SignatureWrapper signature = null;
			switch (keyAlg.hashCode())
			{
				case 2206:
				{
					if (!keyAlg.equals(STRINGS[6]))
					{
						break;
					}
					
					signature = new SignatureWrapper(STRINGS[9],
							protocolVersion);
					break;
				}
				case 67986:
				{
					if (!keyAlg.equals(STRINGS[5]))
					{
						break;
					}
					
					signature = new SignatureWrapper(STRINGS[7],
							protocolVersion);
					break;
				}
				case 81440:
				{
					if (!keyAlg.equals(STRINGS[10]))
					{
						break;
					}
					
					signature = new SignatureWrapper(STRINGS[8],
							protocolVersion);
					break;
				}
				default:
				{
					break;
				}
			}
			if (signature == null)
			{
				throw new SignatureException(
						STRINGS[4]
								+ keyAlg);
			}
			return signature;
		}
		
		/**
		 * The digest already holds the handshake transcript. The inner pass appends the key and
		 * ipad and is finished; the digest is then reused for the outer pass over key, opad and
		 * the inner result. The caller finishes the outer pass.
		 */
		static void updateHmac(final MessageDigest digest, final byte[] ipad,
				final byte[] opad, final SecretKey masterKey)
		{
			final byte[] hmacKey = masterKey.getEncoded();
			digest.update(hmacKey);
			digest.update(ipad);
			final byte[] result = digest.digest();
			digest.update(hmacKey);
			digest.update(opad);
			digest.update(result);
		}
		
		/**
		 * For the key algorithm STRINGS[0] below TLS 1.2, both MD5 and SHA are handed to the
		 * signer through setHashes. Other key algorithms below TLS 1.2 use SHA only, and its
		 * finished digest is fed as data. At TLS 1.2 every key algorithm signs the full message
		 * transcript. The keyed step applies only below TLS 1.0.
		 */
		private static void feedSignature(final SignatureWrapper signature,
				final ProtocolVersion protocolVersion, final HandshakeHash handshakeHash,
				final String keyAlgorithm, final SecretKey masterKey)
				throws SignatureException
		{
			if (keyAlgorithm.equals(STRINGS[0]))
			{
				if (protocolVersion.v >= ProtocolVersion.TLS12.v)
				{
					signature.update(handshakeHash.getAllHandshakeMessages());
					return;
				}
				// These digests are finished on this path, so they must be separate from the
				// running transcript hashes or later hashing would be corrupted.
				final MessageDigest md5 = handshakeHash.getMD5Clone();
				final MessageDigest sha = handshakeHash.getSHAClone();
				if (protocolVersion.v < ProtocolVersion.TLS10.v)
				{
					updateHmac(md5, HandshakeMessage.IPAD_MD5,
							HandshakeMessage.OPAD_MD5, masterKey);
					updateHmac(sha, HandshakeMessage.IPAD_SHA,
							HandshakeMessage.OPAD_SHA, masterKey);
				}
				signature.setHashes(md5, sha);
			}
			else if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				signature.update(handshakeHash.getAllHandshakeMessages());
			}
			else
			{
				final MessageDigest sha = handshakeHash.getSHAClone();
				if (protocolVersion.v < ProtocolVersion.TLS10.v)
				{
					updateHmac(sha, HandshakeMessage.IPAD_SHA,
							HandshakeMessage.OPAD_SHA, masterKey);
				}
				signature.update(sha.digest());
			}
		}
	}
	
	/**
	 * Diffie-Hellman parameters P, G and the server public value Ys, optionally signed. A null
	 * signature means an unsigned message, and getLength and writeBody then omit the signature
	 * fields.
	 */
	static final class DHServerKeyExchange extends ServerKeyExchange
	{
		private byte[]					dhP;
		private byte[]					dhG;
		private byte[]					dhYs;
		private byte[]					signature;
		private boolean					anonymous;
		ProtocolVersion					protocolVersion;
		private SignatureAndHashAlgorithm	algorithmAndHash;
		
		/**
		 * Unsigned form: only the parameters are loaded.
		 */
		DHServerKeyExchange(final DHParameters params,
				final ProtocolVersion protocolVersion)
		{
			this.protocolVersion = protocolVersion;
			this.algorithmAndHash = null;
			this.loadParams(params);
			this.signature = null;
		}
		
		/**
		 * At TLS 1.2 the signer comes from signAlgAndHash. Below it, a key whose algorithm matches
		 * STRINGS[2] (ignoring case) gets one signer and every other key gets the other.
		 * loadParams must run first because the signature covers P, G and Ys.
		 */
		DHServerKeyExchange(final DHParameters params, final PrivateKey key,
				final byte[] clntNonce, final byte[] svrNonce,
				final SecureRandom sr,
				final SignatureAndHashAlgorithm signAlgAndHash,
				final ProtocolVersion protocolVersion)
				throws GeneralSecurityException
		{
			this.protocolVersion = protocolVersion;
			this.loadParams(params);
			SignatureWrapper signature = null;
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				this.algorithmAndHash = signAlgAndHash;
				signature = new SignatureWrapper(
						signAlgAndHash.getAlgorithmName(),
						protocolVersion);
			}
			else
			{
				this.algorithmAndHash = null;
				if (key.getAlgorithm().equalsIgnoreCase(STRINGS[2]))
				{
					signature = new SignatureWrapper(STRINGS[0]);
				}
				else
				{
					signature = new SignatureWrapper(STRINGS[1]);
				}
			}
			signature.initSign(key, sr);
			this.updateSignedParams(signature, clntNonce, svrNonce);
			this.signature = signature.sign();
		}
		
		DHServerKeyExchange(final HandshakeInputStream input,
				final ProtocolVersion protocolVersion, final boolean isAnon)
				throws IOException, GeneralSecurityException
		{
			this.protocolVersion = protocolVersion;
			this.algorithmAndHash = null;
			this.dhP = input.getBytes16();
			this.dhG = input.getBytes16();
			this.dhYs = input.getBytes16();
			// The peer's values are read as unsigned magnitudes and passed to KeyUtil.validate
			// before the message is accepted.
			KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.dhYs),
					new BigInteger(1, this.dhP),
					new BigInteger(1, this.dhG)));
			this.signature = null;
			// Only this constructor records the anonymous flag.
			this.anonymous = isAnon;
		}
		
		/**
		 * Reads the parameters, then, at TLS 1.2, the pair, which must be in the local list, and
		 * then the signature. A verification failure throws SSLKeyException. The signature bytes
		 * are checked but not stored, so this.signature stays null in this object.
		 */
		DHServerKeyExchange(final HandshakeInputStream input,
				final PublicKey signingKey, final byte[] clntNonce,
				final byte[] svrNonce, final int messageSize,
				final Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs,
				final ProtocolVersion protocolVersion, final boolean needPop) throws IOException,
				GeneralSecurityException
		{
			this.protocolVersion = protocolVersion;
			this.dhP = input.getBytes16();
			this.dhG = input.getBytes16();
			this.dhYs = input.getBytes16();
			KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.dhYs),
					new BigInteger(1, this.dhP),
					new BigInteger(1, this.dhG)));
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				final int hash = input.getInt8();
				final int signature = input.getInt8();
				this.algorithmAndHash = SignatureAndHashAlgorithm
						.valueOf(hash, signature, 0);
				if (!localSupportedSignAlgs
						.contains(this.algorithmAndHash))
				{
					throw new SSLHandshakeException(STRINGS[17]);
				}
			}
			else
			{
				this.algorithmAndHash = null;
			}
			final byte[] signatureBytes = input.getBytes16();
			final String algorithm = signingKey.getAlgorithm();
			SignatureWrapper signature = null;
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				signature = new SignatureWrapper(
						this.algorithmAndHash.getAlgorithmName(),
						protocolVersion);
			}
			else
			{
				// Below TLS 1.2 the verifier is chosen by key algorithm, using a hash then equals
				// check. A key matching neither case is rejected with SSLKeyException.
				switch (algorithm.hashCode())
				{
				case 67986:
				{
					if (!algorithm.equals(STRINGS[14]))
					{
						break;
					}
					
					signature = new SignatureWrapper(STRINGS[15]);
					break;
				}
				case 81440:
				{
					if (!algorithm.equals(STRINGS[16]))
					{
						break;
					}
					
					signature = new SignatureWrapper(STRINGS[11]);
					break;
				}
				default:
				{
					break;
				}
				}
				if (signature == null)
				{
					throw new SSLKeyException(STRINGS[12]);
				}
			}
			signature.initVerify(signingKey);
			this.updateSignedParams(signature, clntNonce, svrNonce);
			if (!signature.verify(signatureBytes))
			{
				throw new SSLKeyException(STRINGS[13]);
			}
		}
		
		/**
		 * BigInteger(1, ...) reads the bytes as a positive magnitude, undoing toUnsignedBytes. For
		 * example, {0xFF} becomes 255, not -1.
		 */
		BigInteger getDhP()
		{
			return new BigInteger(1, this.dhP);
		}
		
		BigInteger getDhG()
		{
			return new BigInteger(1, this.dhG);
		}
		
		BigInteger getDhYs()
		{
			return new BigInteger(1, this.dhYs);
		}
		
		/**
		 * Signs the nonces, then each parameter as a 2-byte big-endian length followed by its
		 * bytes, the same layout putBytes16 gives writeBody. For example, a 256-byte P is preceded
		 * by 0x01, 0x00. Signing and verifying both use this method, so changing it affects both
		 * sides together.
		 */
		private void updateSignedParams(final SignatureWrapper signature,
				final byte[] clntNonce, final byte[] svrNonce)
				throws SignatureException
		{
			signature.update(clntNonce);
			signature.update(svrNonce);
			int len = this.dhP.length;
			signature.update((byte) (len >> 8));
			signature.update((byte) (len & 0xFF));
			signature.update(this.dhP);
			len = this.dhG.length;
			signature.update((byte) (len >> 8));
			signature.update((byte) (len & 0xFF));
			signature.update(this.dhG);
			len = this.dhYs.length;
			signature.update((byte) (len >> 8));
			signature.update((byte) (len & 0xFF));
			signature.update(this.dhYs);
		}
		
		private void loadParams(final DHParameters params)
		{
			this.dhP = toUnsignedBytes(params.getModulus());
			this.dhG = toUnsignedBytes(params.getBase());
			this.dhYs = toUnsignedBytes(params.getPublicKey());
		}
		
		/**
		 * 6 covers the three 2-byte prefixes. A signature adds its bytes, a 2-byte prefix and, at
		 * TLS 1.2, the algorithm pair. With P of 256 bytes, G of 1, Ys of 256 and a 128-byte
		 * signature below TLS 1.2, the total is 519 + 130 = 649.
		 */
		@Override
		int getLength()
		{
			int len = 6 + this.dhP.length + this.dhG.length
					+ this.dhYs.length;
			if (this.signature != null)
			{
				if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
				{
					len += SignatureAndHashAlgorithm.sizeInRecord();
				}
				len += this.signature.length;
				len += 2;
			}
			return len;
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			s.putBytes16(this.dhP);
			s.putBytes16(this.dhG);
			s.putBytes16(this.dhYs);
			if (this.signature != null)
			{
				if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
				{
					s.putInt8(this.algorithmAndHash.getHashValue());
					s.putInt8(this.algorithmAndHash.getSignatureValue());
				}
				s.putBytes16(this.signature);
			}
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(STRINGS[10]);
			if (HandshakeMessage.DEBUG != null)
			{
				if (Debug.isOn(STRINGS[8]))
				{
					Debug.println(out, STRINGS[6], this.dhP);
					Debug.println(out, STRINGS[4], this.dhG);
					Debug.println(out, STRINGS[5], this.dhYs);
					if (this.signature == null)
					{
						out.println(STRINGS[3]);
					}
					else
					{
						if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
						{
							out.println(STRINGS[7]
									+ this.algorithmAndHash.getAlgorithmName());
						}
						out.println(STRINGS[9]);
					}
				}
			}
		}
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 97, 20, 49, 121, 49 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key) };
		}
	}
	
	/**
	 * An RSA public key (modulus and exponent) sent with a signature. This form has no algorithm
	 * pair, and the signer object is kept so that verify can reuse it.
	 */
	static final class RSAServerKeyExchange extends ServerKeyExchange
	{
		private byte[]				modulus;
		private byte[]				exponent;
		private SignatureWrapper	signer;
		private byte[]				signature;
		
		/**
		 * The signer is chosen from the private key algorithm, and it signs the nonces together
		 * with the ephemeral key's unsigned modulus and exponent.
		 */
		RSAServerKeyExchange(final PublicKey ephemeralKey,
				final PrivateKey privateKey,
				final HandshakeRandom clntNonce, final HandshakeRandom svrNonce,
				final SecureRandom sr) throws GeneralSecurityException
		{
			final RSAPublicKeySpec spec = CryptoFactory
					.getRSAPublicKeySpec(ephemeralKey);
			this.modulus = toUnsignedBytes(spec.getModulus());
			this.exponent = toUnsignedBytes(spec.getPublicExponent());
			if (privateKey.getAlgorithm().equalsIgnoreCase(STRINGS[9]))
			{
				this.signer = new SignatureWrapper(STRINGS[7]);
			}
			else
			{
				this.signer = new SignatureWrapper(STRINGS[8]);
			}
			this.signer.initSign(privateKey, sr);
			this.updateSignedParams(clntNonce.randomBytes, svrNonce.randomBytes);
			this.signature = this.signer.sign();
		}
		
		/**
		 * Picks a DSA verifier for a DSAPublicKey and the other verifier for any other key, then
		 * reads the three fields. Checking is left to verify, which must be called before the key
		 * is used.
		 */
		RSAServerKeyExchange(final HandshakeInputStream input,
				final PublicKey signingKey) throws IOException, NoSuchAlgorithmException
		{
			if (signingKey instanceof DSAPublicKey)
			{
				this.signer = new SignatureWrapper(STRINGS[6]);
			}
			else
			{
				this.signer = new SignatureWrapper(STRINGS[5]);
			}
			this.modulus = input.getBytes16();
			this.exponent = input.getBytes16();
			this.signature = input.getBytes16();
		}
		
		/**
		 * Any failure building the key is wrapped in an unchecked RuntimeException.
		 */
		PublicKey toPublicKey()
		{
			try
			{
				return CryptoFactory.getKeyFactory(STRINGS[0])
						.generatePublic(
								new RSAPublicKeySpec(
										new BigInteger(1, this.modulus),
										new BigInteger(1, this.exponent)));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		
		boolean verify(final PublicKey signingKey,
				final HandshakeRandom clntNonce, final HandshakeRandom svrNonce)
				throws GeneralSecurityException
		{
			// initVerify resets the kept signer, so verify starts from a fresh state even though
			// the same instance signs or verifies.
			this.signer.initVerify(signingKey);
			this.updateSignedParams(clntNonce.randomBytes, svrNonce.randomBytes);
			return this.signer.verify(this.signature);
		}
		
		/**
		 * The same length-prefixed layout as the Diffie-Hellman form, without a third value.
		 */
		private void updateSignedParams(final byte[] clntNonce,
				final byte[] svrNonce) throws SignatureException
		{
			this.signer.update(clntNonce);
			this.signer.update(svrNonce);
			int len = this.modulus.length;
			this.signer.update((byte) (len >> 8));
			this.signer.update((byte) (len & 0xFF));
			this.signer.update(this.modulus);
			len = this.exponent.length;
			this.signer.update((byte) (len >> 8));
			this.signer.update((byte) (len & 0xFF));
			this.signer.update(this.exponent);
		}
		
		@Override
		int getLength()
		{
			// 6 covers the 2-byte prefixes of modulus, exponent and signature.
			return 6 + this.modulus.length + this.exponent.length
					+ this.signature.length;
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			s.putBytes16(this.modulus);
			s.putBytes16(this.exponent);
			s.putBytes16(this.signature);
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(STRINGS[2]);
			if (HandshakeMessage.DEBUG != null)
			{
				if (Debug.isOn(STRINGS[3]))
				{
					Debug.println(out, STRINGS[4], this.modulus);
					Debug.println(out, STRINGS[1], this.exponent);
				}
			}
		}
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 37, 95, 104, 30, 70 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key) };
		}
	}
	
	/**
	 * The Diffie-Hellman, RSA and ECDHE variants all share this one type code, so the type byte
	 * alone does not tell them apart.
	 */
	abstract static class ServerKeyExchange extends HandshakeMessage
	{
		@Override
		int getType()
		{
			return SERVER_KEY_EXCHANGE;
		}
	}
	
	/**
	 * Proves that both sides saw the same handshake, by deriving verify data from the transcript
	 * hash, the master secret and a side label.
	 */
	static final class Finished extends HandshakeMessage
	{
		/**
		 * Side selectors. Any other value makes computeVerifyData throw.
		 */
		static final int				CLIENT_SIDE	= 1;
		static final int				SERVER_SIDE	= 2;
		private static final byte[]		CLIENT_SENDER, SERVER_SENDER;
		private byte[]					verifyData;
		private ProtocolVersion			protocolVersion;
		private CipherSuite				cipherSuite;
		
		Finished(final ProtocolVersion protocolVersion,
				final HandshakeHash handshakeHash,
				final int sender, final SecretKey master,
				final CipherSuite cipherSuite)
		{
			this.protocolVersion = protocolVersion;
			this.cipherSuite = cipherSuite;
			this.verifyData = this.computeVerifyData(handshakeHash,
					sender, master);
		}
		
		boolean verify(final HandshakeHash handshakeHash,
				final int sender, final SecretKey master)
		{
			final byte[] myVerifyData = this.computeVerifyData(
					handshakeHash, sender, master);
			// The recomputed bytes must match the received bytes in full; arrays of different
			// lengths never match.
			return MessageDigest.isEqual(myVerifyData, this.verifyData);
		}
		
		@Override
		int getType()
		{
			return FINISHED;
		}
		
		@Override
		int getLength()
		{
			// 12 bytes from TLS 1.0 onward and 36 below it. There is no length prefix, so the
			// reader depends on the version.
			return this.verifyData.length;
		}
		
		byte[] getVerifyData()
		{
			return this.verifyData;
		}
		
		Finished(final ProtocolVersion protocolVersion,
				final HandshakeInputStream input, final CipherSuite cipherSuite)
				throws IOException
		{
			this.protocolVersion = protocolVersion;
			this.cipherSuite = cipherSuite;
			// Below TLS 1.0 the data is a 16-byte MD5 result followed by a 20-byte SHA result, 36
			// bytes in all.
			final int verifyDataLen = (protocolVersion.v >= ProtocolVersion.TLS10.v)
					? 12 : 36;
			this.verifyData = new byte[verifyDataLen];
			input.read(this.verifyData);
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			// Raw bytes with no length prefix; the parsing constructor recovers the size from the
			// version.
			s.write(this.verifyData);
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			out.println(STRINGS[10]);
			if (HandshakeMessage.DEBUG != null
					&& Debug.isOn(STRINGS[12]))
			{
				Debug.println(out, STRINGS[9], this.verifyData);
				out.println(STRINGS[11]);
			}
		}
		
		/**
		 * Below TLS 1.0 it uses the four-byte sender labels with keyed MD5 and SHA. From TLS 1.0
		 * it uses a PRF key generator producing 12 bytes over the text label and a seed. At TLS
		 * 1.2 the seed is getFinishedHash and the suite's PRF hash is used. At TLS 1.0 and 1.1 the
		 * seed is MD5(16) followed by SHA(20), with P_NONE.
		 */
		private byte[] computeVerifyData(
				final HandshakeHash handshakeHash, final int sender,
				final SecretKey master)
		{
			byte[] sslLabel = null;
			String tlsLabel = null;
			if (sender == CLIENT_SIDE)
			{
				sslLabel = Finished.CLIENT_SENDER;
				tlsLabel = STRINGS[3];
			}
			else if (sender == SERVER_SIDE)
			{
				sslLabel = Finished.SERVER_SENDER;
				tlsLabel = STRINGS[0];
			}
			else
			{
				throw new RuntimeException(
						STRINGS[8]
								+ sender);
			}
			if (this.protocolVersion.v >= ProtocolVersion.TLS10.v)
			{
				try
				{
					byte[] seed = null;
					String prf = null;
					CipherSuite.PrfAlgorithm prfAlg = null;
					if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
					{
						seed = handshakeHash.getFinishedHash();
						prf = STRINGS[5];
						prfAlg = this.cipherSuite.prfAlg;
					}
					else
					{
						final MessageDigest md5Clone = handshakeHash.getMD5Clone();
						final MessageDigest shaClone = handshakeHash.getSHAClone();
						seed = new byte[36];
						md5Clone.digest(seed, 0, 16);
						shaClone.digest(seed, 16, 20);
						prf = STRINGS[4];
						prfAlg = CipherSuite.PrfAlgorithm.P_NONE;
					}
					final String hashAlg = prfAlg.getHashAlgorithm();
					final int hashLength = prfAlg.getHashLength();
					final int blockSize = prfAlg.getBlockSize();
					final TlsPrfParameterSpec spec = new TlsPrfParameterSpec(
							master, tlsLabel, seed, 12, hashAlg, hashLength,
							blockSize);
					final KeyGenerator kg = CryptoFactory
							.getKeyGenerator(prf);
					kg.init(spec);
					// This trace goes to System.out, not to the stream given to print.
					if (HandshakeMessage.DEBUG != null
							&& Debug.isOn(STRINGS[2]))
					{
						System.out.println(
								STRINGS[6] + kg.getProvider());
					}
					return kg.generateKey().getEncoded();
				}
				catch (final GeneralSecurityException e)
				{
					// Security failures become unchecked exceptions, so neither the constructor
					// nor verify declares them.
					throw new RuntimeException(STRINGS[7],
							e);
				}
			}
			// The pre-TLS path finishes both digests. For example, 16 MD5 bytes at offset 0 and 20
			// SHA bytes at offset 16 fill the 36-byte result.
			final MessageDigest md5 = handshakeHash.getMD5Clone();
			final MessageDigest sha = handshakeHash.getSHAClone();
			updateFinishedDigest(md5, sslLabel, HandshakeMessage.IPAD_MD5,
					HandshakeMessage.OPAD_MD5, master);
			updateFinishedDigest(sha, sslLabel, HandshakeMessage.IPAD_SHA,
					HandshakeMessage.OPAD_SHA, master);
			final byte[] finishedHash = new byte[36];
			try
			{
				md5.digest(finishedHash, 0, 16);
				sha.digest(finishedHash, 16, 20);
			}
			catch (final DigestException e2)
			{
				throw new RuntimeException(STRINGS[1],
						e2);
			}
			return finishedHash;
		}
		
		/**
		 * The label enters the transcript digest before the keyed steps, so the inner pass hashes
		 * transcript, label, key and ipad in that order.
		 */
		private static void updateFinishedDigest(final MessageDigest digest,
				final byte[] sender, final byte[] ipad, final byte[] opad,
				final SecretKey master)
		{
			digest.update(sender);
			CertificateVerify.updateHmac(digest, ipad, opad, master);
		}
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 124, 45, 23, 39, 126 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key) };
			// The two label arrays differ, so the client and server derive different pre-TLS
			// verify data from the same transcript.
			CLIENT_SENDER = new byte[]
			{ 0x43, 0x4C, 0x4E, 0x54 };
			SERVER_SENDER = new byte[]
			{ 0x53, 0x52, 0x56, 0x52 };
		}
	}
	
	/**
	 * An elliptic-curve public point sent with a named curve id, optionally signed. Only the
	 * named-curve type is written or accepted; the two explicit types are declared but never used.
	 */
	static final class ECDHEServerKeyExchange extends ServerKeyExchange
	{
		private static final int		CURVE_TYPE_EXPLICIT_PRIME	= 1;
		private static final int		CURVE_TYPE_EXPLICIT_CHAR2	= 2;
		private static final int		CURVE_TYPE_NAMED_CURVE		= 3;
		private int						namedCurve;
		private byte[]					publicPoint;
		private byte[]					signature;
		private ECPublicKey				publicKey;
		ProtocolVersion					protocolVersion;
		private SignatureAndHashAlgorithm	signatureAlgorithm;
		
		/**
		 * Encodes the key pair's point and looks up the curve index. A null private key returns
		 * before signing, leaving the signature null, and getLength and writeBody then omit it. At
		 * TLS 1.2 the signer comes from signAlgAndHash; below it, from the key algorithm.
		 */
		ECDHEServerKeyExchange(final ECKeyPair ecKeyPair,
				final PrivateKey privateKey,
				final byte[] clntNonce, final byte[] svrNonce,
				final SecureRandom sr, final SignatureAndHashAlgorithm signAlgAndHash,
				final ProtocolVersion protocolVersion)
				throws GeneralSecurityException
		{
			this.protocolVersion = protocolVersion;
			this.publicKey = (ECPublicKey) ecKeyPair.getPublicKey();
			final ECParameterSpec params = this.publicKey.getParams();
			final ECPoint point = this.publicKey.getW();
			this.publicPoint = CryptoFactory.encodePoint(point,
					params.getCurve());
			this.namedCurve = NamedGroupsExtension.getCurveIndex(params);
			if (privateKey == null)
			{
				return;
			}
			SignatureWrapper signature = null;
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				this.signatureAlgorithm = signAlgAndHash;
				signature = new SignatureWrapper(
						this.signatureAlgorithm.getAlgorithmName(),
						protocolVersion);
			}
			else
			{
				signature = createSignature(privateKey.getAlgorithm(),
						protocolVersion);
			}
			signature.initSign(privateKey);
			this.updateSignedParams(signature, clntNonce, svrNonce);
			this.signature = signature.sign();
		}
		
		ECPublicKey getPublicKey()
		{
			return this.publicKey;
		}
		
		/**
		 * Uses the same hash-then-equals lookup as CertificateVerify. An unknown key algorithm
		 * raises NoSuchAlgorithmException.
		 */
		private static SignatureWrapper createSignature(final String keyAlg,
				final ProtocolVersion protocolVersion)
				throws NoSuchAlgorithmException
		{
			SignatureWrapper signature = null;
			switch (keyAlg.hashCode())
			{
				case 2206:
				{
					if (!keyAlg.equals(STRINGS[15]))
					{
						break;
					}
					
					signature = new SignatureWrapper(STRINGS[12],
							protocolVersion);
					break;
				}
				case 81440:
				{
					if (!keyAlg.equals(STRINGS[14]))
					{
						break;
					}
					
					signature = new SignatureWrapper(STRINGS[16],
							protocolVersion);
					break;
				}
				default:
				{
					break;
				}
			}
			if (signature == null)
			{
				throw new NoSuchAlgorithmException(STRINGS[13]);
			}
			return signature;
		}
		
		/**
		 * Feeds the exact bytes writeBody emits before the signature: the curve type byte, a
		 * 2-byte big-endian curve id, a 1-byte point length and the point. For example, a 65-byte
		 * point is preceded by 0x41.
		 */
		private void updateSignedParams(final SignatureWrapper signature,
				final byte[] clntNonce, final byte[] svrNonce)
				throws SignatureException
		{
			signature.update(clntNonce);
			signature.update(svrNonce);
			signature.update((byte) CURVE_TYPE_NAMED_CURVE);
			signature.update((byte) (this.namedCurve >> 8));
			signature.update((byte) this.namedCurve);
			signature.update((byte) this.publicPoint.length);
			signature.update(this.publicPoint);
		}
		
		@Override
		int getLength()
		{
			// 4 is 1 curve type byte, 2 curve id bytes and 1 point length byte. A signature adds
			// its bytes, a 2-byte prefix and, at TLS 1.2, the pair. For example, a 65-byte point
			// with a 72-byte signature below TLS 1.2 gives 4 + 65 + 74 = 143.
			int len = 0;
			if (this.signature != null)
			{
				len = 2 + this.signature.length;
				if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
				{
					len += SignatureAndHashAlgorithm.sizeInRecord();
				}
			}
			return 4 + this.publicPoint.length + len;
		}
		
		/**
		 * Checks, in turn, that the curve type is named, the id is supported, it has a name and
		 * that name has parameters, then decodes the point into a key. A null signingKey stops
		 * before any signature bytes are read. Otherwise the signature is read, kept and verified,
		 * and a failure throws SSLKeyException.
		 */
		ECDHEServerKeyExchange(final HandshakeInputStream input,
				final PublicKey signingKey, final byte[] clntNonce,
				final byte[] svrNonce,
				final Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs,
				final ProtocolVersion protocolVersion)
				throws IOException, GeneralSecurityException
		{
			this.protocolVersion = protocolVersion;
			final int curveType = input.getInt8();
			if (curveType != CURVE_TYPE_NAMED_CURVE)
			{
				throw new SSLHandshakeException(
						STRINGS[5] + curveType);
			}
			this.namedCurve = input.getInt16();
			if (!NamedGroupsExtension.isSupported(this.namedCurve))
			{
				throw new SSLHandshakeException(
						STRINGS[10]
								+ this.namedCurve);
			}
			final String curveName = NamedGroupsExtension
					.getCurveName(this.namedCurve);
			if (curveName == null)
			{
				throw new SSLHandshakeException(
						STRINGS[8]
								+ this.namedCurve);
			}
			final ECParameterSpec spec = CryptoFactory
					.getECParameterSpec(curveName);
			if (spec == null)
			{
				throw new SSLHandshakeException(
						STRINGS[11]
								+ curveName);
			}
			this.publicPoint = input.getBytes8();
			final ECPoint point = CryptoFactory
					.decodePoint(this.publicPoint, spec.getCurve());
			final KeyFactory factory = CryptoFactory
					.getKeyFactory(STRINGS[6]);
			this.publicKey = (ECPublicKey) factory
					.generatePublic(
							new ECPublicKeySpec(point,
									spec));
			if (signingKey == null)
			{
				return;
			}
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				final int hash = input.getInt8();
				final int signature = input.getInt8();
				this.signatureAlgorithm = SignatureAndHashAlgorithm
						.valueOf(hash, signature, 0);
				if (!localSupportedSignAlgs
						.contains(this.signatureAlgorithm))
				{
					throw new SSLHandshakeException(STRINGS[7]);
				}
			}
			this.signature = input.getBytes16();
			SignatureWrapper signature = null;
			if (protocolVersion.v >= ProtocolVersion.TLS12.v)
			{
				signature = new SignatureWrapper(
						this.signatureAlgorithm.getAlgorithmName(),
						protocolVersion);
			}
			else
			{
				signature = createSignature(
						signingKey.getAlgorithm(), protocolVersion);
			}
			signature.initVerify(signingKey);
			this.updateSignedParams(signature, clntNonce,
					svrNonce);
			if (!signature.verify(this.signature))
			{
				throw new SSLKeyException(
						STRINGS[9]);
			}
		}
		
		@Override
		void writeBody(final HandshakeOutputStream s) throws IOException
		{
			// The named-curve type is written without condition, matching the only type the
			// parsing constructor accepts.
			s.putInt8(CURVE_TYPE_NAMED_CURVE);
			s.putInt16(this.namedCurve);
			s.putBytes8(this.publicPoint);
			if (this.signature != null)
			{
				if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
				{
					s.putInt8(this.signatureAlgorithm.getHashValue());
					s.putInt8(this.signatureAlgorithm.getSignatureValue());
				}
				s.putBytes16(this.signature);
			}
		}
		
		@Override
		void print(final PrintStream out) throws IOException
		{
			// The key line prints for both signed and unsigned messages; the algorithm line prints
			// only for a signed message at TLS 1.2.
			out.println(STRINGS[3]);
			if (HandshakeMessage.DEBUG != null)
			{
				if (Debug.isOn(STRINGS[2]))
				{
					if (this.signature == null)
					{
						out.println(STRINGS[0]);
					}
					else
					{
						if (this.protocolVersion.v >= ProtocolVersion.TLS12.v)
						{
							out.println(STRINGS[4]
									+ this.signatureAlgorithm.getAlgorithmName());
						}
					}
					out.println(STRINGS[1]
							+ this.publicKey);
				}
			}
		}
		
		private static final String[]	STRINGS;
		
		static
		{
			final int[] key =
			{ 78, 59, 122, 2, 28 };
			STRINGS = new String[]
			{ decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key), decode("", key),
					decode("", key), decode("", key) };
		}
	}
}
