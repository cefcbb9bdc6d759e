/*
 * Holds session id bytes and copies them on the way in and on the way out, so the array held
 * cannot be changed from outside; toString shows them as spaced hex, or "{}" when empty.
 */
package com.ibm.jsse2;

import java.util.HexFormat;

import javax.net.ssl.SSLProtocolException;

// A session id: up to 32 bytes, empty when there is none
final class SessionId {

    private final byte[] sessionId;

    SessionId(byte[] sessionId) {
        this.sessionId = sessionId.clone();
    }

    // a received id longer than SSL 3.0 and TLS allow is a protocol error
    void checkLength(ProtocolVersion version) throws SSLProtocolException {
        // Anything up to 32 bytes passes, an empty id included.
        if (sessionId.length > 32) {
            throw new SSLProtocolException("Invalid session id length (" + sessionId.length
                    + " bytes) for " + version);
        }
    }

    int length() {
        return sessionId.length;
    }

    byte[] getId() {
        return sessionId.clone();
    }

    @Override
    public String toString() {
        return "{" + HexFormat.ofDelimiter(" ").formatHex(sessionId) + "}";
    }
}
