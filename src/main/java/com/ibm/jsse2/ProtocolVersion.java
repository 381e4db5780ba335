package com.ibm.jsse2;

/*
 * An SSL/TLS protocol version: its name, its two version bytes and their
 * combined value v = (major << 8) | minor, by which versions are ordered.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    // the version a connection starts with, and the record version of its first hello
    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    private static final ProtocolVersion[] KNOWN = { SSL20Hello, SSL30, TLS10, TLS11, TLS12 };

    final String name;
    final int v;
    final byte major;
    final byte minor;

    private ProtocolVersion(int v, String name) {
        this.v = v;
        this.name = name;
        this.major = (byte) (v >>> 8);
        this.minor = (byte) v;
    }

    static ProtocolVersion forName(String name) {
        for (ProtocolVersion version : KNOWN) {
            if (version.name.equals(name)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    // bytes are taken unsigned, so that both bytes and ints may be passed
    static ProtocolVersion valueOf(int major, int minor) {
        int v = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion version : KNOWN) {
            if (version.v == v) {
                return version;
            }
        }
        return new ProtocolVersion(v, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(v, other.v);
    }

    @Override
    public String toString() {
        return name;
    }
}
