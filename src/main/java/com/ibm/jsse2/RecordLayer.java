package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

// Buffers the messages of one record of one content type behind room for the
// five-byte header, then protects the record and writes it out
class RecordLayer extends ByteArrayOutputStream {

    static final int HEADER_SIZE = 5;

    static final Debug debug = Debug.getInstance("record");

    private final byte type;

    // the version the records carry
    ProtocolVersion handshake = ProtocolVersion.TLS10;

    RecordLayer(byte type, int size) {
        super(size);
        this.type = type;
        count = HEADER_SIZE;
    }

    byte getType() {
        return type;
    }

    // true while no message bytes are buffered
    boolean isEnabled() {
        return count == HEADER_SIZE;
    }

    // adds the MAC to the buffered message and encrypts it (after an explicit
    // IV or nonce where the cipher sends one)
    void encode(CipherState state, RecordCipher cipher) throws IOException {
        if (state instanceof HmacPrf) {
            write(((HmacPrf) state).computeMac(type, buf, HEADER_SIZE, count - HEADER_SIZE, false));
        }
        if (cipher.isNull()) {
            return;
        }
        byte[] iv = cipher.hasExplicitIv()
                ? cipher.encrypt(state, type, count - HEADER_SIZE) : new byte[0];
        ByteBuffer bb = ByteBuffer.allocate(count + iv.length + 256);
        bb.position(HEADER_SIZE);
        bb.put(iv).put(buf, HEADER_SIZE, count - HEADER_SIZE).flip();
        bb.position(cipher.isStreamCipher() ? HEADER_SIZE + iv.length : HEADER_SIZE);
        cipher.finishRecord(bb, bb.capacity());
        buf = bb.array();
        count = bb.limit();
    }

    // fills in the header and writes the record to out, or to held when the
    // record is held back to go out with a later one
    void flushRecords(OutputStream out, boolean hold, ByteArrayOutputStream held)
            throws IOException {
        int length = count - HEADER_SIZE;
        buf[0] = type;
        buf[1] = handshake.major;
        buf[2] = handshake.minor;
        buf[3] = (byte) (length >> 8);
        buf[4] = (byte) length;
        writeBytes(hold ? held : out, buf, 0, count, count);
        count = HEADER_SIZE;
    }

    // writes len bytes of buf from off; limit is the end of the record
    void writeBytes(OutputStream out, byte[] buf, int off, int len, int limit)
            throws IOException {
        out.write(buf, off, len);
    }
}
