/*
 * Holds one hello extension as its type and raw data, and encodes it as a two-byte type followed
 * by a vector with a two-byte length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.HexFormat;

// One hello extension: its type and its encoded data, as sent and as parsed
class HelloExtension {

    final int type;

    final byte[] data;

    HelloExtension(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    // the type, the length and the data
    int length() {
        // A 20-byte data block gives 24.
        return 4 + data.length;
    }

    void write(HandshakeOutput output) throws IOException {
        output.writeUint16(type);
        output.writeVector16(data);
    }

    @Override
    public String toString() {
        // The data prints as hex bytes separated by spaces.
        return "Extension " + type + ": {" + HexFormat.ofDelimiter(" ").formatHex(data) + "}";
    }
}
