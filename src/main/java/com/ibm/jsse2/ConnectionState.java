package com.ibm.jsse2;

/*
 * The engine-side connection that record input and output belong to;
 * finished records go to its sink.
 */
final class ConnectionState {

    final RecordSink sink;

    ConnectionState(RecordSink sink) {
        this.sink = sink;
    }

    // 1/n-1 record splitting, against chosen plaintext on the CBC chaining of TLS 1.0 and earlier
    boolean needsSplit(RecordCipher cipher, ProtocolVersion version) {
        return cipher.isCBCMode() && version.v <= ProtocolVersion.TLS10.v;
    }
}
