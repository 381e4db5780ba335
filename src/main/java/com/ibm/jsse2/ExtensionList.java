/*
 * Parses an extensions block from a handshake stream, or collects extensions for sending. It
 * computes the block's encoded size so an enclosing message can write its own length before
 * calling write. length counts the two-byte prefix, while write puts only the size of what follows
 * it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/*
 * The extensions of a hello. An empty list takes no bytes at all; otherwise
 * the extensions follow their total length in two bytes.
 */
final class ExtensionList {

    private final List<ExtensionType> extensions = new ArrayList<>();

    ExtensionList() {
    }

    ExtensionList(HandshakeInputStream in) throws IOException {
        // This constructor always reads a two-byte total, so callers must call it only when
        // extension bytes remain in the message.
        int remaining = in.getInt16();
        while (remaining > 0) {
            ExtensionType extension = new ExtensionType(in.getInt16(), in.getBytes16());
            // Each extension costs a 4-byte header plus its body. A body running past the declared
            // total leaves remaining negative: a total of 5 with one 4-byte body gives 5 - 8 = -3,
            // which fails below.
            remaining -= extension.length();
            extensions.add(extension);
        }
        if (remaining != 0) {
            throw new SSLProtocolException("Wrong length of the extensions");
        }
    }

    void add(ExtensionType extension) {
        extensions.add(extension);
    }

    int length() {
        if (extensions.isEmpty()) {
            return 0;
        }
        int length = 2;
        for (ExtensionType extension : extensions) {
            length += extension.length();
        }
        return length;
    }

    void write(HandshakeOutputStream out) throws IOException {
        if (extensions.isEmpty()) {
            return;
        }
        out.putInt16(length() - 2);
        for (ExtensionType extension : extensions) {
            extension.write(out);
        }
    }

    void print(PrintStream out) {
        for (ExtensionType extension : extensions) {
            extension.print(out);
        }
    }
}
