/*
 * Assembles one outgoing TLS record of a fixed content type in a byte buffer that keeps 261 bytes
 * free ahead of the payload, so the header and any explicit nonce can be written in place. Callers
 * write plaintext, then writeMessage appends the MAC and encrypts, and then flushRecord stamps the
 * header and either sends the record or adds it to a batch before resetting. Handshake buffers
 * also pass their bytes to a HandshakeHash through flushPending, so setSink must come before any
 * handshake flush. The first handshake record can instead be rewritten as an SSL 2.0 compatible
 * ClientHello.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class RecordBuffer extends ByteArrayOutputStream implements RecordSink {

    // encoded texts, decoded once at class initialization
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
    };

    /**
     * Fixed per buffer; 20, 21 and 22 are the TLS change_cipher_spec, alert and handshake types.
     */
    private final byte contentType;

    ProtocolVersion version = ProtocolVersion.DEFAULT; // overall protocol version
    private ProtocolVersion recordVersion = ProtocolVersion.DEFAULT_HELLO;

    /**
     * Receives every handshake byte; only writeBuffered and the ClientHello path use it.
     */
    private HandshakeHash sink;
    /**
     * Index in buf up to which bytes have already gone to the sink; pending bytes run from here to
     * count.
     */
    private int flushedCount;
    /**
     * Stays true until the first record is flushed, so the SSL 2.0 rewrite can happen at most once
     * per buffer.
     */
    private boolean headerPending = true;
    /**
     * Start of the record header in buf; it moves below 256 when a nonce is inserted and drops to
     * 0 for a rewritten ClientHello or a batch.
     */
    private int headerOffset;

    static final Debug debugLog = Debug.getInstance(decode(""));

    /**
     * Indexed by the low suite byte when the high byte is 0; -1 means no extra spec is appended.
     */
    private static int[] suiteMapHigh = new int[]{ -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };
    private static int[] suiteMapLow = new int[]{ -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0 };

    // The payload starts at offset 261; the 5-byte record header normally sits at 256.
    RecordBuffer(byte contentType, int size) {
        super(size);
        // Writes go after the reserved prefix, so the payload always starts at 261.
        count = 261;
        this.contentType = contentType;
        flushedCount = count;
        headerOffset = 256;
    }

    RecordBuffer(byte contentType) {
        this(contentType, bufferSizeFor(contentType));
    }

    /**
     * Control records get a small buffer; other types get one large enough for a full record plus
     * the reserved prefix.
     */
    private static int bufferSizeFor(byte contentType) {
        return (contentType == 20 || contentType == 21) ?
            539 : 16921;
    }

    synchronized void setVersion(ProtocolVersion v) {
        this.version = v;
    }

    synchronized void setRecordVersion(ProtocolVersion v) {
        this.recordVersion = v;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        // super.reset sets count to 0, so the reserved prefix has to be restored.
        count = 261;
        flushedCount = count;
        headerOffset = 256;
    }

    void setSink(HandshakeHash sink) {
        assert contentType == 22;
        this.sink = sink;
    }

    void flushPending() {
        // Only new bytes since the last flush are hashed, so calling this twice hashes nothing the
        // second time.
        int nBytes = count - flushedCount;
        if (nBytes > 0) {
            writeBuffered(buf, flushedCount, nBytes);
            flushedCount = count;
        }
    }

    private void writeBuffered(byte[] b, int offset, int size) {
        if (debugLog != null && Debug.isOn(STRINGS[4])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(STRINGS[3] + size);

                // Write out the length of the data buffer
                // followed by the data buffer bytes.
                //
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(b, flushedCount, size), outStream);

                System.out.println(outStream.toString(STRINGS[5]));

            } catch (IOException ie) {
            }
        }
        // Hashes from flushedCount, which the ClientHello path sets to 2 so the SSL 2.0 length
        // bytes are skipped.
        sink.update(b, flushedCount, size);
        flushedCount = count;
    }

    boolean isEmpty() {
        // True when nothing has been written past the reserved prefix.
        return count == 261;
    }

    boolean headerByteEquals(byte b) {
        // Requires a second payload byte (count above 262); in an alert that byte at 262 is the
        // description.
        if (count > 262 && contentType == 21) {
            return buf[262] == b;
        } else {
            return false;
        }
    }

    void writeMessage(CipherState cipherState, RecordCipher cipher)
        throws IOException
    {
        if (contentType == 22) {
            flushPending();
        }
        // The MAC covers only the plaintext payload and is appended with write(), so it gets
        // encrypted with the payload.
        if (cipherState instanceof MacCalculator) {
            MacCalculator macc = (MacCalculator) cipherState;
            if (macc.getKeySize() != 0) {
                write(macc.computeMac(contentType, buf, 261, count-261, false));
            }
        }
        if (cipher.isNullCipher()) {
            return;
        }
        // From TLS 1.1, CBC and AEAD records carry an explicit nonce placed right before the
        // payload. A 16-byte nonce goes at 245 and moves the header to 240.
        if (version.v >= ProtocolVersion.TLS11.v && (cipher.isCBCMode() || cipher.isAEADMode())) {
            byte[] nonce = cipher.createExplicitNonce(cipherState, contentType, count - 261);
            int offset = 261 - nonce.length;
            System.arraycopy(nonce, 0, buf, offset, nonce.length);
            headerOffset = offset - 5;
        } else {
            headerOffset = 256;
        }
        // AEAD leaves the nonce in clear and encrypts from 261; CBC encrypts from just after the
        // header, nonce included.
        int payloadOffset = cipher.isAEADMode() ? 261 : headerOffset + 5;
        // encrypt returns the new length, which can grow with padding or a tag, so count is
        // rebuilt from the start offset.
        count = payloadOffset + cipher.encrypt(buf, payloadOffset, count - payloadOffset);
    }

    final int remaining() {
        // Space left under the 16384-byte plaintext limit, counted from the payload start.
        return 16384 - (count - 261);
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > buf.length) {
            buf = Arrays.copyOf(buf, minCapacity);
        }
    }

    final byte getContentType() {
        return contentType;
    }

    void flushRecord(OutputStream os, boolean preRecords, ByteArrayOutputStream records)
        throws IOException
    {
        // Nothing is sent for an empty buffer, and the buffer is not reset.
        if (count == 261) {
            return;
        }

        // Counts everything after the header, so a nonce and MAC are included.
        int payloadSize = count - headerOffset - 5;
        if (payloadSize < 0) {
            throw new SSLException(STRINGS[11] + payloadSize);
        }

        if (debugLog != null) {
            if (Debug.isOn(STRINGS[13]) || Debug.isOn(STRINGS[8])) {
                if ((debugLog != null && Debug.isOn(STRINGS[9])) || getContentType() == 20) {
                    System.out.println(Thread.currentThread().getName()
                        + STRINGS[7] + version + " "
                        + RecordLayer.contentName(getContentType())
                        + STRINGS[14] + payloadSize);
                }
            }
        }
        // Converts only the first record, and only when it is a ClientHello under an SSL20Hello
        // record version.
        if (headerPending && isClientHelloRecord()) {
            // The body starts 4 bytes after the payload start, at 265.
            byte[] hello = new byte[payloadSize - 4]; // without the handshake message header
            System.arraycopy(buf, 265, hello, 0, hello.length);

            headerOffset = 0;

            buildClientHello(hello);

            sink.reset();
            // Rehashes the rewritten message from byte 2 to count and discards what was hashed for
            // the TLS form.
            flushedCount = 2; // the 2-byte record header is not hashed
            flushPending();

            if (debugLog != null && Debug.isOn(STRINGS[6])) {
                System.out.println(Thread.currentThread().getName()
                        + STRINGS[12] + STRINGS[10]
                        + (count - 2));

            }
        } else {
            buf[headerOffset + 0] = contentType;
            buf[headerOffset + 1] = version.major;
            buf[headerOffset + 2] = version.minor;
            buf[headerOffset + 3] = (byte) (payloadSize >> 8);
            buf[headerOffset + 4] = (byte) payloadSize;
        }
        // Cleared after the first flush, so later records always get a normal 5-byte header.
        headerPending = false;
        int preBytes = 0;
        // With preRecords the record is only added to records, and nothing goes to os.
        if (preRecords) {
            writeRecord(records, buf, headerOffset, count - headerOffset, preBytes);
        } else {
            // Queued records are placed in front of this one so a single write sends them all.
            // With 100 queued bytes and a 50-byte record, count becomes 150 and the record
            // occupies 100 to 150.
            if (records != null && records.size() > 0) {
                int preRecordsSize = records.size();
                int newCount = preRecordsSize + count - headerOffset;
                ensureCapacity(newCount);
                System.arraycopy(buf, headerOffset, buf, preRecordsSize, count - headerOffset);
                System.arraycopy(records.toByteArray(), 0, buf, 0, preRecordsSize);
                // Tells writeRecord to skip the queued bytes in its dump, since earlier calls
                // already logged them.
                preBytes = preRecordsSize;
                count = newCount;
                headerOffset = 0;
                records.reset();
            }
            writeRecord(os, buf, headerOffset, count - headerOffset, preBytes);
        }
        reset();
    }

    void writeRecord(OutputStream os, byte[] buf, int offset, int len, int preBytes)
        throws IOException
    {
        // Flushing after every write means each record, or each batch, reaches the stream right
        // away.
        os.write(buf, offset, len);
        os.flush();

        if (debugLog != null && Debug.isOn(STRINGS[0])) {
            // Format the buffer for debug logging.  Exclude the first
            // preBytes since they contain data for previous messages
            // - these will be logged separately by previous invocations
            // of writeRecord.
            //
            try {
              HexDumpEncoder hd = new HexDumpEncoder();

              System.out.println(STRINGS[2]
                              + (len-preBytes));

              ByteArrayOutputStream outStream
                                      = new ByteArrayOutputStream();

              hd.encodeBuffer(new ByteArrayInputStream(buf, offset + preBytes,
                  len - preBytes), outStream);

              System.out.println(outStream.toString(STRINGS[1]));
            } catch (IOException ie) {}
        }
    }

    private boolean isClientHelloRecord() {
        // Byte 261 is the handshake type (1 is ClientHello), and 299 = 261 + 4 + 34 is the session
        // id length, so only hellos without a session id qualify.
        return headerPending && recordVersion == ProtocolVersion.SSL20Hello
                && contentType == 22
                && buf[261] == 1
                && buf[299] == 0;
    }

    // Rewrites the buffered ClientHello body as an SSL 2.0 compatible hello.
    private void buildClientHello(byte[] helloRequest)
        throws SSLException
    {
        // The 2-byte client version plus the 32-byte random.
        int offset = 34; // "client version" + "random"
        int cipherSuiteOffset = offset + 1 + helloRequest[offset]; // + "session id length" + "session id"
        int cipherSuiteLen = (((helloRequest[cipherSuiteOffset] & 0xff) << 8) + (helloRequest[cipherSuiteOffset + 1] & 0xff)) / 2;
        int pos = cipherSuiteOffset + 2;
        int actualCipherSuiteLen = 0;
        // Cipher specs start after the 2-byte record header and the 9-byte SSL 2.0 message header.
        count = 11;
        for (int i = 0; i < cipherSuiteLen; i++) {
            // Each suite adds 3 or 6 bytes, and actualCipherSuiteLen keeps the same running total
            // for the length field.
            actualCipherSuiteLen += appendCipherSuite(helloRequest[pos++], helloRequest[pos++]);
        }

        // message type, version, cipher spec length, session id length, challenge length
        buf[2] = 1;
        buf[3] = helloRequest[0];
        buf[4] = helloRequest[1];
        buf[5] = (byte) (actualCipherSuiteLen >>> 8);
        buf[6] = (byte) actualCipherSuiteLen;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;

        // the "random" becomes the challenge
        System.arraycopy(helloRequest, 2, buf, count, 32);
        count += 32;

        // 2-byte record length with the high bit set
        count -= 2;
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte) count;
        count += 2;
    }

    // Appends a suite as a 3-byte cipher spec, followed by a mapped spec where one is known.
    private int appendCipherSuite(byte high, byte low) {
        // The 2-byte suite becomes a 3-byte spec with a leading zero.
        buf[count++] = 0;
        buf[count++] = high;
        buf[count++] = low;
        // The mask keeps negative low bytes out of the table index.
        if (high == 0 && (low & 0xff) <= 10 && suiteMapHigh[low] != -1) {
            buf[count++] = (byte) suiteMapHigh[low];
            buf[count++] = 0;
            buf[count++] = (byte) suiteMapLow[low];
            return 6;
        } else {
            return 3;
        }
    }

    /**
     * XORs each char with a key chosen by its position modulo 5, then interns the result.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
