package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/*
 * One record read from the network: buf holds its 5-byte header and body,
 * and the stream yields the body (the plaintext, once decrypted). Before the
 * first TLS header an SSL 2.0 compatible ClientHello is taken in and turned
 * into its TLS record form.
 */
class RecordLayer extends ByteArrayInputStream {

    static final Debug debug = Debug.getInstance("record");

    // header, 2^14 bytes of plaintext and 2048 bytes of expansion
    private static final int MAX_RECORD = 5 + 16384 + 2048;

    // the SSL 2.0 ERROR message for NO-CIPHER-ERROR, with its 2-byte header
    private static final byte[] SSL2_NO_CIPHER = { (byte) 0x80, 3, 0, 0, 1 };

    boolean headerSeen;

    RecordLayer() {
        super(new byte[MAX_RECORD]);
        count = 0;
    }

    byte getContentType() {
        return buf[0];
    }

    // any SSL 3.0/TLS version; the version of an SSL 2.0 hello may also be 0.2
    void checkRecordVersion(ProtocolVersion version, boolean v2Hello) throws SSLException {
        if (version.major == 3 || (v2Hello && version.v == ProtocolVersion.SSL20Hello.v)) {
            return;
        }
        throw new SSLException("Unsupported record version " + version);
    }

    // reads one whole record
    void read(InputStream in, OutputStream out) throws IOException {
        pos = 0;
        count = 0;
        readFully(in, buf, 0, 5);
        byte type = buf[0];
        if (!headerSeen && (type & 0x80) != 0 && buf[2] == 1) {
            readV2Hello(in, out);
            return;
        }
        checkRecordVersion(ProtocolVersion.valueOf(buf[1], buf[2]), false);
        int length = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
        if (length > MAX_RECORD - 5) {
            throw new SSLException("Record too long: " + length);
        }
        readFully(in, buf, 5, length);
        headerSeen = true;
        pos = 5;
        count = 5 + length;
    }

    /*
     * Turns an SSL 2.0 CLIENT-HELLO (RFC 5246 E.2) into a TLS ClientHello
     * record: the cipher specs with a first byte of 0 become suites, the
     * challenge is right-aligned in the random, compression is null.
     */
    private void readV2Hello(InputStream in, OutputStream out) throws IOException {
        int length = ((buf[0] & 0x7F) << 8) | (buf[1] & 0xFF);
        if (length < 9) {
            throw new SSLException("SSL 2.0 ClientHello too short: " + length);
        }
        byte[] hello = new byte[length];
        System.arraycopy(buf, 2, hello, 0, 3);
        readFully(in, hello, 3, length - 3);
        ProtocolVersion version = ProtocolVersion.valueOf(hello[1], hello[2]);
        checkRecordVersion(version, true);
        if (version.v == ProtocolVersion.SSL20Hello.v) {
            writeBytes(out, SSL2_NO_CIPHER, 0, SSL2_NO_CIPHER.length);
            throw new SSLException("Unsupported SSL 2.0 ClientHello");
        }
        int specLength = ((hello[3] & 0xFF) << 8) | (hello[4] & 0xFF);
        int idLength = ((hello[5] & 0xFF) << 8) | (hello[6] & 0xFF);
        int challengeLength = ((hello[7] & 0xFF) << 8) | (hello[8] & 0xFF);
        if (specLength % 3 != 0 || idLength > 32 || challengeLength > 32
                || 9 + specLength + idLength + challengeLength != length) {
            throw new SSLException("Invalid SSL 2.0 ClientHello");
        }

        int suites = 0;
        for (int i = 9; i < 9 + specLength; i += 3) {
            if (hello[i] == 0) {
                suites++;
            }
        }
        int bodyLength = 2 + 32 + 1 + idLength + 2 + 2 * suites + 2;
        int recordLength = 4 + bodyLength;
        if (5 + recordLength > buf.length) {
            buf = new byte[5 + recordLength];
        }
        byte[] b = buf;
        b[0] = 22;
        b[1] = hello[1];
        b[2] = hello[2];
        b[3] = (byte) (recordLength >> 8);
        b[4] = (byte) recordLength;
        b[5] = 1;
        b[6] = (byte) (bodyLength >> 16);
        b[7] = (byte) (bodyLength >> 8);
        b[8] = (byte) bodyLength;
        b[9] = hello[1];
        b[10] = hello[2];
        int n = 11;
        Arrays.fill(b, n, n + 32 - challengeLength, (byte) 0);
        System.arraycopy(hello, 9 + specLength + idLength, b, n + 32 - challengeLength, challengeLength);
        n += 32;
        b[n++] = (byte) idLength;
        System.arraycopy(hello, 9 + specLength, b, n, idLength);
        n += idLength;
        b[n++] = (byte) ((2 * suites) >> 8);
        b[n++] = (byte) (2 * suites);
        for (int i = 9; i < 9 + specLength; i += 3) {
            if (hello[i] == 0) {
                b[n++] = hello[i + 1];
                b[n++] = hello[i + 2];
            }
        }
        b[n++] = 1;
        b[n++] = 0;
        pos = 5;
        count = n;
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException("Connection closed in the middle of a record");
            }
            off += n;
            len -= n;
        }
    }

    void writeBytes(OutputStream out, byte[] bytes, int off, int len) throws IOException {
        out.write(bytes, off, len);
        out.flush();
    }

    /*
     * Decrypts the record in place and checks its MAC; afterwards the stream
     * yields the plaintext. Bad padding and a bad MAC are told apart neither
     * by the exception nor by the time taken.
     */
    void decrypt(CipherState state, RecordCipher cipher) throws BadPaddingException {
        BadPaddingException failure = null;
        int fullLength = count - 5;
        int macSize = macSize(state);
        if (!cipher.isNullCipher()) {
            ByteBuffer buffer = ByteBuffer.wrap(buf, pos, count - pos);
            try {
                int nonceSize = cipher.applyExplicitNonce(state, getContentType(), buffer);
                if (cipher.isAEADMode()) {
                    buffer.position(buffer.position() + nonceSize);
                }
                cipher.decrypt(buffer, macSize);
            } catch (BadPaddingException e) {
                failure = e;
            }
            pos = buffer.position();
            count = buffer.limit();
        }
        if (macSize != 0) {
            MacCalculator mac = (MacCalculator) state;
            int len = count - pos - macSize;
            if (len < 0) {
                throw failure != null ? failure : new BadPaddingException("Record too short for its MAC");
            }
            byte[] computed = mac.computeMac(getContentType(), buf, pos, len, false);
            if (!MessageDigest.isEqual(computed, Arrays.copyOfRange(buf, pos + len, pos + len + macSize))
                    && failure == null) {
                failure = new BadPaddingException("Bad record MAC");
            }
            if (cipher.isCBCMode()) {
                checkMacBytes(getContentType(), buf, 0,
                        calculateRemainingLength(mac, fullLength, pos - 5 + len), mac, true);
            }
            count = pos + len;
        }
        if (failure != null) {
            throw failure;
        }
    }

    static int macSize(CipherState state) {
        return state instanceof MacCalculator ? ((MacCalculator) state).getKeySize() : 0;
    }

    /*
     * The number of bytes to hash besides the MAC of usedLength bytes so that
     * as many hash blocks are processed as for a record of fullLength bytes
     * (MAC included) without padding.
     */
    int calculateRemainingLength(MacCalculator mac, int fullLength, int usedLength) {
        int blockSize = mac.getBlockSize();
        int fullBlocks = (13 + fullLength - mac.getKeySize() + mac.getIvSize() + blockSize - 1) / blockSize;
        int usedBlocks = (13 + usedLength + mac.getIvSize() + blockSize - 1) / blockSize;
        return Math.max(0, fullBlocks - usedBlocks) * blockSize;
    }

    // computes and drops a MAC: hash work that evens out the time of MAC checks
    void checkMacBytes(byte type, byte[] bytes, int off, int len, MacCalculator mac, boolean noHeader) {
        mac.computeMac(type, bytes, off, len, noHeader);
    }

    static String contentName(int type) {
        switch (type) {
            case 20:
                return "Change Cipher Spec";
            case 21:
                return "Alert";
            case 22:
                return "Handshake";
            case 23:
                return "Application Data";
            default:
                return "contentType = " + type;
        }
    }

    // whether a record has been read and not yet used up
    boolean hasData() {
        return pos < count;
    }
}
