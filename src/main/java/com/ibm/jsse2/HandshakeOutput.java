/*
 * Encodes handshake fields onto an OutputStream in network byte order. Multi-byte integers and
 * vector lengths are written high byte first, and vectors write their length before their bytes,
 * matching what ByteInput reads back.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

// Writes handshake messages to a stream: unsigned big-endian integers and
// vectors with a one, two or three byte length
final class HandshakeOutput {

    private final OutputStream out;

    HandshakeOutput(OutputStream out) {
        this.out = out;
    }

    void write(int b) throws IOException {
        out.write(b);
    }

    void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    void writeUint8(int value) throws IOException {
        // OutputStream.write keeps only the low eight bits, so 256 writes 0; the shifts in
        // writeUint16 and writeUint24 rely on this to pick out each byte.
        out.write(value);
    }

    void writeUint16(int value) throws IOException {
        out.write(value >> 8);
        // 0x1234 writes 0x12, then 0x34.
        out.write(value);
    }

    void writeUint24(int value) throws IOException {
        out.write(value >> 16);
        writeUint16(value);
    }

    void writeVector8(byte[] bytes) throws IOException {
        // A vector must fit its length field: at most 255 bytes here, 65535 and 16777215 for the
        // wider vectors.
        writeUint8(bytes.length);
        out.write(bytes);
    }

    void writeVector16(byte[] bytes) throws IOException {
        writeUint16(bytes.length);
        out.write(bytes);
    }

    void writeVector24(byte[] bytes) throws IOException {
        writeUint24(bytes.length);
        out.write(bytes);
    }
}
