package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * Record layer input that reads records from byte buffers.
 */
final class RecordInput extends RecordLayer {
	private ConnectionState	connection;

	private boolean				pending;

	private static final String	messages[];

	static {
		String[] decoded = new String[7];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		messages = decoded;
	}

	private static ByteBuffer	emptyBuffer			= ByteBuffer.allocate(0);

	/**
	 * Constructs a record input for a given context.
	 *
	 * @param connectionContext
	 */
	RecordInput(ConnectionState connectionContext) {
		this.connection = connectionContext;
	}

	/*
	 * XORs every character with a key that repeats every five characters.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int xorKey;
			switch (index % 5) {
				case 0:
					xorKey = 48;
					break;
				case 1:
					xorKey = 117;
					break;
				case 2:
					xorKey = 15;
					break;
				case 3:
					xorKey = 79;
					break;
				default:
					xorKey = 61;
					break;
			}
			chars[index] = (char) (chars[index] ^ xorKey);
			index++;
		}
		return new String(chars).intern();
	}

	/*
	 * Returns application data (23) as the record type unless records are
	 * read through the record layer itself.
	 *
	 * @see com.ibm.jsse2.RecordLayer#getContentType()
	 */
	@Override
	byte getContentType() {
		if (pending)
			return super.getContentType();

		return 23;
	}

	/*
	 * Returns the length of the record as per the byte Buffer given. If the
	 * header is not yet present in the buffer, the method returns -1.
	 */
	int getRecordLength(ByteBuffer inputBuffer) throws SSLException {
		if (inputBuffer.remaining() < 5) // We need at least 5 bytes to read the
			// header
			return -1;

		int position = inputBuffer.position();
		byte firstByte = inputBuffer.get(position);

		/*
		 * Until an SSLv3/TLS header has been seen, a record that is neither a
		 * handshake (22) nor an alert (21) must be an SSLv2 message of type 1
		 * or 4, marked by the high bit of the first byte. Its length is
		 * specified in two bytes.
		 */
		if (!headerSeen && firstByte != 22 && firstByte != 21) {
			boolean isSSL2Message = (firstByte & 0x80) != 0;
			if (isSSL2Message) {
				int secondByte = inputBuffer.get(position + 2);

				if (secondByte == 1 || secondByte == 4) {
					ProtocolVersion version = ProtocolVersion.valueOf(inputBuffer.get(position + 3), inputBuffer
							.get(position + 4));
					checkRecordVersion(version, true);

					int lengthMask = isSSL2Message ? 0x7f : 0x3f;
					return 2 + ((firstByte & lengthMask) << 8)
							+ ((inputBuffer.get(position + 1)) & 0xFF);
				}
			}
			throw new SSLException(messages[3]);
		}

		/*
		 * This is an SSLv3 record, validate the version and extract the length.
		 */
		ProtocolVersion version = ProtocolVersion.valueOf(inputBuffer.get(position + 1), inputBuffer
				.get(position + 2));
		checkRecordVersion(version, false);

		headerSeen = true;
		return 5 + ((inputBuffer.get(position + 3) & 0xFF) << 8)
				+ ((inputBuffer.get(position + 4)) & 0xFF);
	}

	/**
	 * Decrypts the incoming record with the given hash and cipher.
	 *
	 * @param macState
	 * @param cipher
	 * @param inputBuffer
	 * @return ByteBuffer with decrypted data
	 * @throws BadPaddingException
	 */
	ByteBuffer decryptRecord(CipherState macState, RecordCipher cipher,
			ByteBuffer inputBuffer) throws BadPaddingException {

		if (pending) {
			decrypt(macState, cipher);

			/*
			 * The record was handled by the record layer; an empty buffer is
			 * handed out instead.
			 */
			return emptyBuffer;
		} else {
			BadPaddingException paddingFailure = null;

			int macSize = macSize(macState);

			int remaining = inputBuffer.remaining();

			if (!cipher.isNullCipher()) {

				try {
					int originalPosition = cipher.applyExplicitNonce(macState,
							getContentType(), inputBuffer);

					if (cipher.isAEADMode())
						inputBuffer.position(inputBuffer.position()
								+ originalPosition);

					cipher.decrypt(inputBuffer, macSize);

					inputBuffer.position(originalPosition);
				} catch (BadPaddingException pe) {
					paddingFailure = pe;
				}
			}

			/*
			 * Verify the MAC, even if decryption failed.
			 */
			if (macState instanceof MacCalculator && macSize != 0) {
				MacCalculator mc = (MacCalculator) macState;

				int len = inputBuffer.limit() - macSize;

				if (inputBuffer.remaining() < macSize) {

					if (paddingFailure == null)
						paddingFailure = new BadPaddingException(messages[4]);

					len = remaining - macSize;
					inputBuffer.limit(remaining);
				}

				boolean failed = verifyMac(getContentType(), inputBuffer, mc, false);

				if (failed && paddingFailure == null)
					paddingFailure = new BadPaddingException(messages[6]);

				if (cipher.isCBCMode()) {
					int remainingLen = calculateRemainingLength(mc, remaining, len);

					if (remainingLen > buf.length) {
						throw new RuntimeException(messages[5]);
					}

					checkMacBytes(getContentType(), buf, 0, remainingLen, mc,
							true);
				}
				inputBuffer.limit(len);
			}
			if (paddingFailure != null)
				throw paddingFailure;
			return inputBuffer.slice();
		}
	}

	/*
	 * Computes the MAC of the content and compares it with the MAC at the end
	 * of the buffer. Returns true when they do not match.
	 */
	private static boolean verifyMac(byte contentType, ByteBuffer buffer,
			MacCalculator macAlgorithm, boolean justComputing) {
		int initialPosition = buffer.position();

		int macSize = macAlgorithm.getKeySize();

		int initialLimit = buffer.limit();

		buffer.limit(initialLimit - macSize);

		byte[] computedMACBytes = macAlgorithm.computeMac(contentType, buffer,
				justComputing);

		if (computedMACBytes == null || macSize != computedMACBytes.length) {
			throw new RuntimeException(messages[0]);
		}

		boolean checkFailed = false;

		buffer.position(initialLimit - macSize);
		buffer.limit(initialLimit);

		try {
			int[] compRet = countMismatches(buffer, computedMACBytes);

			checkFailed = compRet[0] != 0;
		} finally {
			buffer.position(initialPosition);
			buffer.limit(initialLimit - macSize);
		}

		return checkFailed;
	}

	/*
	 * Compares every byte and returns the number of mismatching and of
	 * matching bytes.
	 */
	private static int[] countMismatches(ByteBuffer buffer, byte[] array) {
		int[] counters = new int[] { 0, 0 };

		for (int i = 0; i < array.length; i++) {
			if (buffer.get() != array[i]) {
				counters[0] = counters[0] + 1;
			} else {
				counters[1] = counters[1] + 1;
			}
		}
		return counters;
	}

	/*
	 * Hands the bytes to the connection's writer instead of the stream.
	 * @see com.ibm.jsse2.RecordLayer#writeBytes(java.io.OutputStream, byte[], int, int)
	 */
	@Override
	void writeBytes(OutputStream s, byte[] bytes, int off, int len)
			throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(len).put(bytes, off, len);
		buffer.flip();
		connection.sink.write(buffer);
	}

	/**
	 * Gets the next record from the given buffer. Application data records
	 * after the first header are returned as a slice of the buffer; any other
	 * record is read through the record layer and an empty buffer is returned.
	 *
	 * @param inputBuffer
	 * @throws IOException
	 * @return ByteBuffer with the record body
	 */
	ByteBuffer readRecord(ByteBuffer inputBuffer) throws IOException {
		if (!headerSeen || inputBuffer.get(inputBuffer.position()) != 23) {
			pending = true;
			BufferSource source = new BufferSource(inputBuffer);
			read(source, null);
			return emptyBuffer;
		}

		pending = false;

		int position = inputBuffer.position();
		int limit = inputBuffer.limit();

		ProtocolVersion version = ProtocolVersion.valueOf(inputBuffer.get(position + 1), inputBuffer.get(position + 2));
		checkRecordVersion(version, false);

		int bodyLen = getRecordLength(inputBuffer);
		assert bodyLen > 0;

		if (debug != null && Debug.isOn(messages[2])) {
			try {
				final HexDumpEncoder encoder = new HexDumpEncoder();
				ByteBuffer duplicate = inputBuffer.duplicate();
				duplicate.limit(position + bodyLen);
				System.out.println(messages[1] + bodyLen);
				encoder.encodeBuffer(duplicate, System.out);
			} catch (IOException e) {

			}
		}

		// skip the 5 byte record header
		inputBuffer.position(position + 5);
		inputBuffer.limit(position + bodyLen);
		ByteBuffer body = inputBuffer.slice();

		inputBuffer.position(inputBuffer.limit());
		inputBuffer.limit(limit);
		return body;
	}
}
