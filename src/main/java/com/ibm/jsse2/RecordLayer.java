/*
 * Bytes written through the ByteArrayOutputStream methods land after five reserved header bytes.
 * encode splits them into records, and protect gives each one its MAC, its IV or nonce and its
 * encryption. flushRecords writes a header into the last record and sends it, together with the
 * finished records in ahead, in a single write. Afterwards the buffer is empty again, ready for
 * the next messages.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

// Buffers the messages of one content type behind room for the five-byte
// header, then protects them as records of at most MAX_FRAGMENT bytes each and
// writes them out
class RecordLayer extends ByteArrayOutputStream {

    static final int HEADER_SIZE = 5;

    static final int MAX_FRAGMENT = 16384;

    static final Debug debug = Debug.getInstance("record");

    private final byte type;

    // the protected records, with their headers, that go out before the one in buf
    private final ByteArrayOutputStream ahead = new ByteArrayOutputStream();

    // the version the records carry
    ProtocolVersion handshake = ProtocolVersion.TLS10;

    RecordLayer(byte type, int size) {
        super(size);
        this.type = type;
        // count starts at HEADER_SIZE, so the first message byte goes to buf[5] and putHeader has
        // room.
        count = HEADER_SIZE;
    }

    byte getType() {
        return type;
    }

    // true while no message bytes are buffered
    boolean isEnabled() {
        return count == HEADER_SIZE;
    }

    // protects the buffered message bytes: all but the last record go ahead,
    // the last one stays in buf
    void encode(CipherState state, RecordCipher cipher) throws IOException {
        while (count - HEADER_SIZE > MAX_FRAGMENT) {
            // Example: 40000 buffered bytes give records of 16384, 16384 and 7232 bytes; the first
            // two pass through ahead, and the last stays in buf for flushRecords.
            byte[] rest = Arrays.copyOfRange(buf, HEADER_SIZE + MAX_FRAGMENT, count);
            count = HEADER_SIZE + MAX_FRAGMENT;
            // protect rewrites buf and count, so the overflow is copied out first and written back
            // afterwards.
            protect(state, cipher);
            putHeader();
            ahead.write(buf, 0, count);
            count = HEADER_SIZE;
            write(rest);
        }
        protect(state, cipher);
    }

    // adds the MAC to one record's bytes and encrypts them (after an explicit
    // IV or nonce where the cipher sends one)
    private void protect(CipherState state, RecordCipher cipher) throws IOException {
        if (state instanceof MAC) {
            // The MAC covers the content bytes only and is appended to them, so it is encrypted
            // along with them.
            write(((MAC) state).computeMac(type, buf, HEADER_SIZE, count - HEADER_SIZE, false));
        }
        if (cipher.isNull()) {
            return;
        }
        // For GCM, encrypt also sets the cipher up for this record, so it must come before
        // finishRecord; count - HEADER_SIZE here includes any MAC just appended.
        byte[] iv = cipher.hasExplicitIv()
                ? cipher.encrypt(state, type, count - HEADER_SIZE) : new byte[0];
        // The 256 spare bytes leave room for the block padding or the GCM tag that finishRecord
        // adds.
        ByteBuffer bb = ByteBuffer.allocate(count + iv.length + 256);
        bb.position(HEADER_SIZE);
        bb.put(iv).put(buf, HEADER_SIZE, count - HEADER_SIZE).flip();
        // A CBC explicit IV is encrypted along with the content, while a GCM nonce sits in clear
        // before the encrypted part.
        bb.position(cipher.isStreamCipher() ? HEADER_SIZE + iv.length : HEADER_SIZE);
        cipher.finishRecord(bb, bb.capacity());
        // buf is swapped for the larger array, whose first five bytes stay zero until putHeader
        // fills them; count includes that header room.
        buf = bb.array();
        count = bb.limit();
    }

    // fills in the header and writes the records to out, or to held when they
    // are held back to go out with a later one
    void flushRecords(OutputStream out, boolean hold, ByteArrayOutputStream held)
            throws IOException {
        // There is one write per flush; with hold true the records go to held instead of out.
        putHeader();
        ahead.write(buf, 0, count);
        byte[] records = ahead.toByteArray();
        ahead.reset();
        writeBytes(hold ? held : out, records, 0, records.length, records.length);
        count = HEADER_SIZE;
    }

    private void putHeader() {
        int length = count - HEADER_SIZE;
        buf[0] = type;
        // The header carries handshake's two bytes, 3 and 1 by default for TLSv1; the length is
        // big-endian, so 16400 gives 0x40 0x10.
        buf[1] = handshake.major;
        buf[2] = handshake.minor;
        buf[3] = (byte) (length >> 8);
        buf[4] = (byte) length;
    }

    // writes len bytes of buf from off; limit is the end of the record
    void writeBytes(OutputStream out, byte[] buf, int off, int len, int limit)
            throws IOException {
        out.write(buf, off, len);
    }
}
