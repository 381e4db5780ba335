/*
 * Turns the records read from an SslConnection into a byte stream. When the record buffer is
 * empty, read asks the connection to read another record into it. It returns -1 once input is
 * closed and passes over records that yield no bytes. Any exception goes to the connection's
 * handleException, and the call returns -1. available counts only data already buffered, plus the
 * connection's pending bytes when a system property read once at class initialization asks for it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/*
 * Input stream over the records read from a connection.
 */
class SslInputStream extends InputStream {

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
            // Each entry passes through decodeString first and then decodeChars.
            decodedStrings[i] = decodeChars(decodeString(encodedStrings[i]));
        }
        lookupStrings = decodedStrings;
    }

    /**
     * Shared by all instances; skip writes into it and never reads the contents back.
     */
    private static final byte[] skipBuffer = new byte[1024];

    /**
     * Reads lookupStrings, so it must stay below the static block that fills them; placed above
     * it, it would see null.
     */
    private static final Debug debug = Debug.getInstance(lookupStrings[2]);

    private SslConnection connection;

    /** Records read from the connection are placed in here. */
    RecordLayer buffer = new RecordLayer();

    /**
     * Reused by read(); that method is synchronized, so one instance never uses it for two calls
     * at once.
     */
    private final byte[] singleByte = new byte[1];

    static private boolean addPendingBytes;
    static {
        // The property is read in a privileged action so a security manager does not block it.
        // When the decoded key is empty, no lookup is made and the default is used.
        String value = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        String defaultValue = decodePropertyString("");
                        String key = decodePropertyString("");
                        return key.isEmpty() ? defaultValue : System.getProperty(key, defaultValue);
                    }
                });
        // The case-insensitive match decides addPendingBytes once for all instances.
        if (lookupStrings[3].equalsIgnoreCase(value)) {
            if (debug != null && Debug.isOn(lookupStrings[4])) {
                System.out.println(lookupStrings[5]);
            }
            addPendingBytes = true;
        } else {
            addPendingBytes = false;
        }
    }

    SslInputStream(SslConnection conn) {
        this.connection = conn;

    }

    /*
     * Return number of bytes available without blocking (which may be zero).
     */
    @Override
    public int available() throws IOException {
        // Never blocks, returning 0 when input is closed or nothing is buffered. With
        // addPendingBytes set, 100 buffered plus 50 pending bytes give 150.
        if (connection.isInputClosed() || !buffer.hasData())
            return 0;
        int bufLen = buffer.available();

        return (addPendingBytes) ? (bufLen + connection.pendingBytes()) : bufLen;
    }

    @Override
    public synchronized int read() throws IOException {
        // Masking turns a byte of 0xFF into 255 so it is not mistaken for end of stream.
        int r = read(singleByte, 0, 1);
        if (r <= 0) {
            return -1;
        }
        return singleByte[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        // For example, off 2 and len 9 with a 10-byte array fail because 9 > 8.
        if ((off < 0) || (len < 0) || (len > b.length - off)) {
            throw new IndexOutOfBoundsException();
        }
        if (connection.isInputClosed()) {
            return -1;
        }
        try {
            while (true) {
                // The closed check runs again after readRecord, which can leave input closed; in
                // that case -1 is returned.
                if (buffer.available() == 0) {
                    connection.readRecord(buffer);
                    if (connection.isInputClosed()) {
                        return -1;
                    }
                } else {
                    int howmuch = Math.min(len, buffer.available());
                    int retval = buffer.read(b, off, howmuch);

                    // A zero-length request returns 0 once data is buffered, without reading
                    // further.
                    if ((len == 0) && (retval == 0)) {
                        return 0;
                    }

                    if (debug != null && retval == 0 && (Debug.isOn(lookupStrings[1]))) {
                        System.out.println(lookupStrings[0]);
                    }

                    // hack to recover from empty records.
                    if (retval != 0) {
                        // With len above zero, an empty record yields 0 bytes, so the loop reads
                        // the next record instead of returning 0.
                        return retval;
                    }
                }
            } // end while
        } catch (Exception e) {
            // Any failure, including an IOException from readRecord, goes to the connection; if
            // that returns normally, the caller sees end of stream.
            connection.handleException(e);
            return -1;
        }
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long skipped = 0;

        // Reads chunks of at most 1024 bytes until n is used up or read reports the end. An n of
        // 2500 gives reads of 1024, 1024 and 452, and zero or negative n returns 0.
        while (n > 0) {
            int len = (int) Math.min(n, skipBuffer.length);
            int r = read(skipBuffer, 0, len);
            if (r <= 0) {
                break;
            }
            n -= r;
            skipped += r;
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        // Closes the whole connection, not only the input side.
        connection.close();
    }

    // decode using a dirt-simple XOR scheme.
    private static char[] decodeString(String input) {

        // Only a one-character string is changed here; longer ones pass through as they are.
        char[] inputChar = input.toCharArray();

        if (inputChar.length == 1) {
            inputChar[0] ^= 0x5A;
        }
        return inputChar;
    }

    private static String decodeChars(char[] value) {
        // Each character is XORed with one of five constants chosen by its index modulo 5; the
        // result is interned.
        for (int i = 0; i < value.length; i++) {
            switch (i % 5) {
                case 0:
                    value[i] ^= 0x1B;
                    break;
                case 1:
                    value[i] ^= 0x56;
                    break;
                case 2:
                    value[i] ^= 0x70;
                    break;
                case 3:
                    value[i] ^= 0x69;
                    break;
                default:
                    value[i] ^= 0x5A;
                    break;
            }
        }

        return new String(value).intern();
    }

    // decodes the property name and default value read in the privileged action
    private static String decodePropertyString(String input) {
        // Uses the same cycling scheme as decodeChars with its own five constants, for the
        // property key and default value.
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x54;
                    break;
                case 1:
                    chars[i] ^= 0x34;
                    break;
                case 2:
                    chars[i] ^= 0x22;
                    break;
                case 3:
                    chars[i] ^= 0x4A;
                    break;
                default:
                    chars[i] ^= 0x45;
                    break;
            }
        }
        return new String(chars).intern();
    }
}
