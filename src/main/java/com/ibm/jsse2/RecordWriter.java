/*
 * Builds TLS records for one content type and hands the finished bytes to the connection's sink.
 * Handshake, alert and change-cipher-spec messages collect in the inherited buffer and go out
 * through sendRecord. Application data is framed in place inside the caller's OutgoingData buffer
 * by writeRecords and writeFragment. Each fragment is laid out as a five-byte header, the cipher
 * prefix, the payload and an optional MAC. It is then encrypted, and the header is filled in last,
 * once the final length is known.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class RecordWriter extends RecordBuffer {

    /**
     * Set by setPending and cleared by flush; flush writes nothing of its own.
     */
    private boolean pending = false;

    private ConnectionState state;

    /**
     * Taken from the connection state at construction; writeRecord sends each record through it.
     */
    private RecordSink transport;

    /**
     * Filled once by the static initializer through decode and used only for exception and debug
     * text.
     */
    private static final String[] lookupStrings;

    static {
        String encodedStrings[] = {
                "",
                "",
                "",
                "",
                "",
                ""
        };

        String decodedStrings[] = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++) {
            decodedStrings[i] = decode(encodedStrings[i]);
        }
        lookupStrings = decodedStrings;
    }

    RecordWriter(byte contentType, ConnectionState state) {
        // Application data gets a size of 0 because its records are built in the caller's buffer
        // instead.
        super(contentType, bufferSize(contentType));
        this.transport = state.sink;
        this.state = state;
    }

    /**
     * An alert (21) gets 539 bytes and a handshake (22) gets 16921; any other type, such as 24,
     * throws with the type appended to the message.
     */
    private static int bufferSize(byte contentType) {
        switch (contentType) {
            case 20: // ContentType.CHANGE_CIPHER_SPEC:
            case 21: // ContentType.ALERT:
                return 539;
            case 22: // ContentType.HANDSHAKE:
                return 16921;
            case 23: // ContentType.APPLICATION_DATA:
                return 0;
            default:
                throw new RuntimeException(lookupStrings[4] + contentType);
        }
    }

    /*
     * Set the pending flag. Flag is reset during flush().
     */
    void setPending() {
        this.pending = true;
    }

    /**
     * Reset pending flag on flush().
     */
    @Override
    public void flush() throws IOException {
        pending = false;
    }

    /*
     * Return if writing is pending.
     */
    boolean isPending() {
        return pending;
    }

    @Override
    void writeRecord(OutputStream os, // ignored
            byte[] buf, int off, int len, int preBytes)
            throws IOException {
        // Copies exactly len bytes from off into a fresh buffer and flips it, so the sink sees
        // position 0 and limit len; the stream and preBytes are not used.
        ByteBuffer output = ByteBuffer.allocate(len).put(buf, off, len);
        output.flip();
        transport.write(output);
    }

    void sendRecord(CipherState writeState, RecordCipher writeCipher)
            throws IOException {
        // Only the three buffered types may be sent here; application data must go through
        // writeRecords.
        switch (getContentType()) {
            case 20: // ContentType.CHANGE_CIPHER_SPEC:
            case 21: // ContentType.ALERT:
            case 22: // ContentType.HANDSHAKE:
                // okay
                break;
            default:
                throw new RuntimeException(lookupStrings[5]);
        }
        // With nothing queued, neither writeMessage nor flushRecord runs, so the call has no
        // effect.
        if (!isEmpty()) {
            writeMessage(writeState, writeCipher);
            flushRecord(null, false, null);
        }
    }

    /*
     * Write the application data of the input as one or two records.
     * When splitting applies, the first byte goes out in a record of its own.
     */
    void writeRecords(OutgoingData input, CipherState writeState, RecordCipher writeCipher)
            throws IOException {

        assert getContentType() == 23;

        // When the write state is the shared MacCalculator.instance, nothing is written and the
        // input is left untouched.
        if (MacCalculator.instance == writeState)
            return;

        int fragSize = input.remaining();
        if (fragSize == 0) return;

        // Determine whether splitting or not of writes is to be supported
        boolean split = state.needsSplit(writeCipher, version);

        // With splitting, the first record carries one byte and the second at most 15846;
        // otherwise one record carries at most 16384. For 20000 input bytes without splitting,
        // only 16384 are framed in this call.
        if (split) {
            writeFragment(input, writeState, writeCipher, 1);  // one byte
            input.advance();
            int rem = Math.min(input.remaining(), 15846); // 15.5K
            if (rem > 0) writeFragment(input, writeState, writeCipher, rem);
        }
        else {
            int rem = Math.min(input.remaining(), 16384); // 16K
            if (rem > 0) writeFragment(input, writeState, writeCipher, rem);
        }

        return;
    }

    /**
     * Frames rem input bytes as one record starting at the buffer's current position pos, and
     * restores the original limit before returning.
     */
    void writeFragment(OutgoingData input, CipherState writeState, RecordCipher writeCipher, int rem)
            throws IOException {
        ByteBuffer frag = input.buffer;
        int pos = frag.position();
        int fragLength;
        int lim = frag.limit();

        // leave space for the record header and the cipher's prefix
        int start = pos + 5 + writeCipher.prefixSize();
        // The payload starts after the five header bytes and the cipher prefix; with pos 0 and a
        // 16-byte prefix it begins at 21.
        frag.position(start);

        input.transfer(rem);
        // After the transfer the position marks the payload end, so frag is narrowed to span
        // exactly the payload.
        frag.limit(frag.position());
        frag.position(start);

        // compute the mac
        if ((writeState instanceof MacCalculator)
                && (((MacCalculator) writeState).getKeySize() != 0)) {
            // A MAC is added only for a keyed MacCalculator. The limit grows by the MAC length so
            // it can be appended: 100 payload bytes and a 20-byte MAC leave frag spanning 120
            // bytes from start.
            byte mac[] = ((MacCalculator) writeState).computeMac(getContentType(), frag, false);
            frag.limit(frag.limit() + mac.length);
            frag.put(mac);
            frag.limit(frag.position());
            frag.position(start);
        }

        // Without encryption the position moves to the limit to mark the end of this record.
        if (writeCipher.isNullCipher()) {
            // mark last buffer of this record/message
            frag.position(frag.limit());
        } else {
            // write the nonce ahead of the payload
            if ((version.v >= ProtocolVersion.TLS11.v)
                    && (writeCipher.isCBCMode() || writeCipher.isAEADMode())) {
                // From TLS 1.1 on, CBC and AEAD ciphers get an explicit nonce written at pos + 5.
                // For CBC the position goes back so the nonce is encrypted with the payload; for
                // AEAD it stays after the nonce.
                byte nonce[] = writeCipher.createExplicitNonce(writeState, getContentType(),
                        frag.remaining());
                frag.position(pos + 5);
                frag.put(nonce);
                if (!writeCipher.isAEADMode())
                    frag.position(pos + 5);
            }
            // encrypt
            writeCipher.encrypt(frag, lim);
            // Debug output appears only with a debug log and the matching options on; one option
            // applies only to change-cipher-spec records.
            if ((debugLog != null)
                    && (Debug.isOn(lookupStrings[2])
                            || (Debug.isOn(lookupStrings[0]) && getContentType() == 20)))
                System.out.println(Thread.currentThread().getName()
                        + lookupStrings[1] + version + " "
                        + RecordLayer.contentName(getContentType())
                        + lookupStrings[3] + rem);
        }

        // record header
        fragLength = frag.limit() - pos - 5;
        // The length is read from the limit after MAC and encryption, so it counts everything
        // after the header. With 141 such bytes, the two length bytes are 0x00 and 0x8D. Absolute
        // puts leave the position unchanged.
        frag.put(pos, getContentType());
        frag.put(pos + 1, version.major);
        frag.put(pos + 2, version.minor);
        frag.put(pos + 3, (byte) (fragLength >> 8));
        frag.put(pos + 4, (byte) fragLength);

        frag.limit(lim);
    }

    // decode using a simple XOR scheme.
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 96;
                    break;
                case 1:
                    chars[i] ^= 49;
                    break;
                case 2:
                    chars[i] ^= 19;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 108;
                    break;
            }
        }
        return new String(chars).intern();
    }

}
