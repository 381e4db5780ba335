package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.net.ssl.SNIServerName;

/*
 * The server_name hello extension (type 0, RFC 6066 section 3): the length of
 * the list in two bytes, then for each name its type in one byte and its
 * encoded value after a two-byte length.
 */
final class ServerNameExtension extends ExtensionType {

    ServerNameExtension(List<SNIServerName> serverNames) throws IOException {
        super(0, encode(serverNames));
    }

    private static byte[] encode(List<SNIServerName> serverNames) throws IOException {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        HandshakeOutputStream out = new HandshakeOutputStream(names);
        for (SNIServerName name : serverNames) {
            out.putInt8(name.getType());
            out.putBytes16(name.getEncoded());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new HandshakeOutputStream(body).putBytes16(names.toByteArray());
        return body.toByteArray();
    }
}
