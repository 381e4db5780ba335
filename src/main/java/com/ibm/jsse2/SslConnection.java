package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/*
 * The socket side of a connection: records read from an input stream and
 * written to an output stream, with the null cipher and no MAC, at TLS 1.2.
 */
final class SslConnection {

    private final InputStream in;
    private final OutputStream out;
    private final CipherState readState = MacCalculator.instance;
    private final CipherState writeState = MacCalculator.instance;
    private final RecordCipher readCipher = RecordCipher.NULL;
    private final RecordCipher writeCipher = RecordCipher.NULL;
    private final ProtocolVersion version = ProtocolVersion.TLS12;
    private boolean inputClosed;

    SslConnection(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /*
     * Reads records into the layer until one of application data. A
     * close_notify alert closes the input, a fatal alert fails, a warning
     * is passed over.
     */
    void readRecord(RecordLayer layer) throws IOException {
        while (true) {
            layer.read(in, out);
            try {
                layer.decrypt(readState, readCipher);
            } catch (BadPaddingException e) {
                throw new SSLException("Bad record", e);
            }
            byte type = layer.getContentType();
            if (type == 23) {
                return;
            }
            if (type != 21) {
                throw new SSLException("Unexpected record: " + RecordLayer.contentName(type));
            }
            int level = layer.read();
            int description = layer.read();
            layer.skip(layer.available());
            if (description == 0) {
                inputClosed = true;
                return;
            }
            if (level != 1) {
                throw new SSLException("Received fatal alert: " + description);
            }
        }
    }

    boolean isInputClosed() {
        return inputClosed;
    }

    // bytes waiting in the input stream
    int pendingBytes() throws IOException {
        return in.available();
    }

    void handleException(Exception e) throws IOException {
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new SSLException(e);
    }

    // sends a close_notify alert
    void close() throws IOException {
        RecordBuffer alert = new RecordBuffer((byte) 21);
        alert.setVersion(version);
        alert.write(1);
        alert.write(0);
        alert.writeMessage(writeState, writeCipher);
        alert.flushRecord(out, false, null);
        inputClosed = true;
    }
}
