package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

/*
 * A hello extension: its type and its encoded body. DEFAULT is the
 * ec_point_formats extension that offers uncompressed points only.
 */
class ExtensionType {

    static final ExtensionType DEFAULT = new ExtensionType(11, new byte[] { 1, 0 });

    final int type;
    final byte[] data;

    ExtensionType(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    int length() {
        return 4 + data.length;
    }

    void write(HandshakeOutputStream out) throws IOException {
        out.putInt16(type);
        out.putBytes16(data);
    }

    void print(PrintStream out) {
        Debug.println(out, "extension " + type, data);
    }
}
