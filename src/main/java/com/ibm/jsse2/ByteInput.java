/*
 * Parses handshake message bodies from a byte array. Every read goes through readUint8, which
 * checks that a byte remains, so the wider integers and the vectors fail with SSLProtocolException
 * instead of reading past the end. Vectors read their length first and then take exactly that many
 * bytes.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;

import javax.net.ssl.SSLProtocolException;

// Reads the body of a handshake message: unsigned big-endian integers and
// vectors with a one, two or three byte length; short input is a protocol error
final class ByteInput extends ByteArrayInputStream {

    ByteInput(byte[] data) {
        super(data);
    }

    int readUint8() throws SSLProtocolException {
        // This check matters because read() returns -1 at the end, and the shifts in readUint16
        // and readUint24 would fold that into a wrong value.
        if (available() < 1) {
            throw new SSLProtocolException("Handshake message too short");
        }
        return read();
    }

    int readUint16() throws SSLProtocolException {
        // Java evaluates the left operand first, so the first byte is the high one: 0x01 0x02
        // gives 258.
        return (readUint8() << 8) | readUint8();
    }

    int readUint24() throws SSLProtocolException {
        // Results range from 0 to 16777215; the bytes 0x01 0x00 0x02 give 65538.
        return (readUint8() << 16) | readUint16();
    }

    byte[] readVector8() throws SSLProtocolException {
        return readBytes(readUint8());
    }

    byte[] readVector16() throws SSLProtocolException {
        return readBytes(readUint16());
    }

    byte[] readVector24() throws SSLProtocolException {
        return readBytes(readUint24());
    }

    private byte[] readBytes(int length) throws SSLProtocolException {
        // A zero length gives an empty array, and checking before the read keeps a short vector
        // from coming back partly filled.
        if (available() < length) {
            throw new SSLProtocolException("Vector of " + length + " bytes exceeds the "
                    + available() + " bytes left");
        }
        byte[] bytes = new byte[length];
        read(bytes, 0, length);
        return bytes;
    }
}
