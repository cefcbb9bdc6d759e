/*
 * Maps between version names, 16-bit wire values and the two header bytes. The known versions are
 * shared constants, but an unknown wire value gets a fresh instance each time. So comparisons go
 * by value, through compareTo or the value field, rather than by identity.
 */
package com.ibm.jsse2;

// A protocol version: its name and its two wire bytes
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");

    // the SSLv2Hello pseudo protocol
    static final ProtocolVersion PSEUDO = new ProtocolVersion(0x0002, "SSLv2Hello");

    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");

    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");

    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    // first version whose record MAC is an HMAC
    static final ProtocolVersion MAC_THRESHOLD = TLS10;

    // first version with an explicit IV in CBC records
    static final ProtocolVersion EXPLICIT_IV_VERSION = TLS11;

    private static final ProtocolVersion[] KNOWN = { PSEUDO, SSL30, TLS10, TLS11, TLS12 };

    final String name;

    final int value;

    final byte major;

    final byte minor;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        this.name = name;
        // For NONE, the value -1 gives 0xFF in both bytes; for TLS12, 0x0303 gives major 3 and
        // minor 3.
        this.major = (byte) (value >>> 8);
        this.minor = (byte) value;
    }

    /**
     * Only the five KNOWN names resolve; "NONE" and anything else throw IllegalArgumentException.
     */
    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion version : KNOWN) {
            if (version.name.equals(name)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    static ProtocolVersion valueOf(int major, int minor) {
        // Masking lets callers pass signed header bytes: bytes 3 and 4 give 0x0304, which matches
        // no known version and comes back as "Unknown-3.4".
        int value = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion version : KNOWN) {
            if (version.value == value) {
                return version;
            }
        }
        return new ProtocolVersion(value, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        // PSEUDO (0x0002) sorts below SSLv3, and NONE (-1) below all.
        return Integer.compare(value, other.value);
    }

    @Override
    public String toString() {
        return name;
    }
}
