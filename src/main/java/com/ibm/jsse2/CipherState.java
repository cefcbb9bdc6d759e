/*
 * Holds one direction's record sequence number and builds the bytes that record protection covers
 * ahead of each record's data. buildHeader reads the version given at construction to choose the
 * layout and advances the sequence number, so each record must get exactly one header, in record
 * order.
 */
package com.ibm.jsse2;

// The state one direction of a connection keeps for its records: the protocol
// version and the sequence number that the record MAC or the AEAD cipher covers
class CipherState {

    // null: an SSL 3.0 style header, without version bytes
    private final ProtocolVersion protocolVersion;

    /**
     * Starts at zero and grows by one per header built.
     */
    private long sequenceNumber;

    CipherState() {
        this(null);
    }

    CipherState(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    // sequence number, type, version (TLS only) and length of the next record;
    // the sequence number then moves on to the record after it
    final byte[] buildHeader(byte type, int length) {
        // Only TLS 1.0 and later versions get the two version bytes.
        boolean versioned = protocolVersion != null
                && protocolVersion.value >= ProtocolVersion.TLS10.value;
        // Thirteen bytes: eight of sequence number, one of type, two of version and two of length;
        // eleven without the version.
        byte[] header = new byte[versioned ? 13 : 11];
        for (int i = 0; i < 8; i++) {
            // Big-endian: byte 0 holds the top eight bits and byte 7 the lowest.
            header[i] = (byte) (sequenceNumber >>> (56 - 8 * i));
        }
        header[8] = type;
        if (versioned) {
            header[9] = protocolVersion.major;
            header[10] = protocolVersion.minor;
        }
        // Only the low 16 bits of the length are kept: 300 becomes 0x01 0x2C.
        header[header.length - 2] = (byte) (length >> 8);
        header[header.length - 1] = (byte) length;
        sequenceNumber++;
        return header;
    }
}
