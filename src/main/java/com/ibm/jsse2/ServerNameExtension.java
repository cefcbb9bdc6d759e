/*
 * Builds the body of a hello extension that lists server names: first the name entries in one
 * buffer, then all of them wrapped in an outer two-byte length.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.net.ssl.SNIServerName;

// The server_name extension (type 0): a two byte list length, then per name its
// one byte type and its two byte length encoded name
final class ServerNameExtension extends HelloExtension {

    ServerNameExtension(List<SNIServerName> serverNames) throws IOException {
        super(0, encode(serverNames));
    }

    private static byte[] encode(List<SNIServerName> serverNames) throws IOException {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        HandshakeOutput output = new HandshakeOutput(names);
        // Example: one 11-byte host name makes a 14-byte entry (type, two length bytes, name), and
        // the outer length brings the whole to 16 bytes.
        for (SNIServerName name : serverNames) {
            output.writeUint8(name.getType());
            output.writeVector16(name.getEncoded());
        }
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        new HandshakeOutput(list).writeVector16(names.toByteArray());
        return list.toByteArray();
    }
}
