package com.ibm.jsse2;

/*
 * The sequence number of one direction of a connection, and the record
 * header built from it that record MACs and AEAD ciphers cover.
 */
class CipherState {

    private final ProtocolVersion version;
    private long sequenceNumber;

    CipherState() {
        this(ProtocolVersion.DEFAULT);
    }

    CipherState(ProtocolVersion version) {
        this.version = version;
    }

    // sequence number, type, version (TLS only) and length; the sequence number then moves on
    byte[] getHeaderBytes(byte type, int length) {
        boolean tls = version.v >= ProtocolVersion.TLS10.v;
        byte[] header = new byte[tls ? 13 : 11];
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (sequenceNumber >>> (56 - 8 * i));
        }
        sequenceNumber++;
        int i = 8;
        header[i++] = type;
        if (tls) {
            header[i++] = version.major;
            header[i++] = version.minor;
        }
        header[i++] = (byte) (length >> 8);
        header[i] = (byte) length;
        return header;
    }
}
