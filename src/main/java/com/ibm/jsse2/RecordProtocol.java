/*
 * Reads one record at a time from a stream into buf. decryptBuffered then opens it in place, after
 * which pos and count mark the plaintext that read(byte[], int, int) hands out. The first record
 * decides the format: a first byte with its high bit set is taken as an SSLv2-format client hello
 * and rewritten into the TLS client hello record it stands for. Once any record has come,
 * formatKnown stops that. buf is reused, so each read throws away what was left of the last
 * record.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

// Holds one record read from the peer: its header and its content, which is
// opened in place and then read out
class RecordProtocol {

    static final int HEADER_SIZE = 5;

    static final Debug debug = Debug.getInstance("record");

    // SSL 2.0's NO-CIPHER-ERROR message
    private static final byte[] V2_NO_CIPHER = { (byte) 0x80, 3, 0, 0, 1 };

    // the header, at most 2^14 bytes of content and 2048 of protection
    byte[] buf = new byte[HEADER_SIZE + 16384 + 2048];

    private int pos;

    private int count;

    // set once a record in TLS format has come
    boolean formatKnown;

    RecordProtocol() {
    }

    // a record is held
    boolean hasData() {
        // count falls to 0 at the start of each read and stays there at the end of the stream.
        return count > 0;
    }

    int available() {
        return count - pos;
    }

    int read(byte[] b, int off, int len) {
        // Returns 0, not -1, when nothing is left.
        int n = Math.min(len, available());
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    static String contentTypeName(byte type) {
        switch (type) {
        case 20:
            return "Change Cipher Spec";
        case 21:
            return "Alert";
        case 22:
            return "Handshake";
        case 23:
            return "Application Data";
        default:
            // The byte prints signed, so 0x80 shows as -128.
            return "contentType = " + type;
        }
    }

    byte getContentType() {
        // This holds only after read has filled the header; decryption never touches byte 0.
        return buf[0];
    }

    // records carry SSL 3.0 to TLS 1.2; an SSLv2-format hello may be SSL 2.0's own
    void checkRecordVersion(ProtocolVersion version, boolean v2) throws SSLException {
        // Wire values 0x0300 to 0x0303 pass; PSEUDO passes only with v2 true, and read always
        // passes false.
        if ((version.value < ProtocolVersion.SSL30.value || version.value > ProtocolVersion.TLS12.value)
                && !(v2 && version == ProtocolVersion.PSEUDO)) {
            throw new SSLException("Unsupported record version " + version);
        }
    }

    // the MAC of len bytes of data; a simulated one leaves the sequence number
    byte[] computeMac(byte type, byte[] data, int off, int len, MAC mac, boolean simulate) {
        return mac.computeMac(type, data, off, len, simulate);
    }

    // how many bytes more to run through the MAC so that a CBC record costs as
    // many hash blocks whatever its padding: the MAC covered used of full bytes
    static int calculateRemainingLength(MAC mac, int full, int used) {
        int block = mac.getBlockLength();
        // the header and the hash's own padding and length
        int extra = 13 + block / 8 + 1;
        // Example: block 64 gives extra 22. With full 100 and used 30, 185/64 = 2 blocks against
        // 115/64 = 1, so 64 more bytes are wanted; with used 80 both need 2 blocks and the result
        // is 0.
        return ((full + extra + block - 1) / block - (used + extra + block - 1) / block) * block;
    }

    // opens the held record in place: decrypts it, drops its padding and
    // checks and drops its MAC
    void decryptBuffered(CipherState state, RecordCipher cipher) throws BadPaddingException {
        // The view starts at pos, past the header, and ends at count.
        ByteBuffer bb = ByteBuffer.wrap(buf, pos, count - pos);
        // This is read before decryption, since the header is not encrypted.
        byte type = getContentType();
        int macLength = state instanceof MAC ? ((MAC) state).getHashLength() : 0;
        if (!cipher.isNull()) {
            // Skips the explicit IV or nonce that decrypt reports, then cuts off the padding.
            bb.position(bb.position() + cipher.decrypt(state, type, bb));
            cipher.removePadding(bb, macLength);
        }
        if (macLength != 0) {
            // The MAC is the last macLength bytes, and the content before it is what the MAC is
            // recomputed over.
            int end = bb.limit() - macLength;
            if (end < bb.position()) {
                throw new BadPaddingException("Record too short for its MAC");
            }
            byte[] mac = computeMac(type, buf, bb.position(), end - bb.position(),
                    (MAC) state, false);
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(buf, end, bb.limit()))) {
                throw new BadPaddingException("Bad record MAC");
            }
            bb.limit(end);
        }
        // From here on, pos and count bound the plaintext alone.
        pos = bb.position();
        count = bb.limit();
    }

    // reads one whole record into buf; false at the end of the stream. An
    // SSLv2-format client hello comes out as the TLS one it stands for
    boolean read(InputStream in, OutputStream out) throws IOException {
        // Resetting first means a failed read leaves no record held.
        pos = 0;
        count = 0;
        int first = in.read();
        if (first < 0) {
            return false;
        }
        // TLS content types 20 to 23 never set the high bit, so a set bit on the first record
        // marks the SSLv2 format.
        boolean v2 = !formatKnown && (first & 0x80) != 0;
        int headerSize = v2 ? 2 : HEADER_SIZE;
        buf[0] = (byte) first;
        readFully(in, 1, headerSize - 1);
        int length;
        if (v2) {
            // The SSLv2 header is two bytes, the TLS one five; bytes 0x80 0x2E give a length of
            // 46.
            length = ((first & 0x7F) << 8) | (buf[1] & 0xFF);
        } else {
            checkRecordVersion(ProtocolVersion.valueOf(buf[1], buf[2]), false);
            length = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
        }
        // The limit is 18432, the room left after a TLS header.
        if (length > buf.length - HEADER_SIZE) {
            throw new SSLProtocolException("Record too long: " + length);
        }
        readFully(in, headerSize, length);
        if (v2) {
            // The hello is copied out first because readV2Hello rebuilds buf from offset 0.
            readV2Hello(Arrays.copyOfRange(buf, 2, 2 + length), out);
        } else {
            count = HEADER_SIZE + length;
        }
        formatKnown = true;
        // pos 5 is right in both cases, since the rebuilt hello also starts with a five-byte
        // header.
        pos = HEADER_SIZE;
        return true;
    }

    private void readFully(InputStream in, int off, int len) throws IOException {
        // readNBytes blocks until len bytes come or the stream ends, so a short count means the
        // stream ended in the middle of a record.
        if (in.readNBytes(buf, off, len) != len) {
            throw new EOFException("Record cut short");
        }
    }

    // builds in buf the handshake record of the TLS client hello that an
    // SSL 2.0 CLIENT-HELLO stands for; SSL 2.0 itself is refused
    private void readV2Hello(byte[] hello, OutputStream out) throws IOException {
        // Only a CLIENT-HELLO (type 1) of at least nine bytes that offers SSLv3 or later is
        // converted; anything else gets the NO-CIPHER-ERROR reply before the exception.
        if (hello.length < 9 || hello[0] != 1
                || ProtocolVersion.valueOf(hello[1], hello[2]).value < ProtocolVersion.SSL30.value) {
            writeRecord(out, V2_NO_CIPHER, 0, V2_NO_CIPHER.length);
            throw new SSLException("Unsupported SSL v2.0 message");
        }
        int specs = ((hello[3] & 0xFF) << 8) | (hello[4] & 0xFF);
        int sessionId = ((hello[5] & 0xFF) << 8) | (hello[6] & 0xFF);
        int challenge = ((hello[7] & 0xFF) << 8) | (hello[8] & 0xFF);
        // The three lengths must add up to exactly the message, cipher specs come in threes, and
        // the session id and challenge are capped at 32 bytes.
        if (9 + specs + sessionId + challenge != hello.length || specs % 3 != 0
                || sessionId > 32 || challenge > 32) {
            throw new SSLProtocolException("Invalid SSLv2 client hello");
        }
        ByteBuffer bb = ByteBuffer.wrap(buf);
        // record header, message type and length (filled in below), version
        bb.put((byte) 22).put(hello[1]).put(hello[2]).putShort((short) 0);
        // Handshake type 1 with its three-byte length left at zero, then the client version.
        bb.putInt(0x01000000).put(hello[1]).put(hello[2]);
        // the challenge is the random, with leading zeros
        bb.put(new byte[32 - challenge]).put(hello, 9 + specs + sessionId, challenge);
        bb.put((byte) sessionId).put(hello, 9 + specs, sessionId);
        // the TLS suites among the three-byte cipher specs
        int suites = bb.position();
        bb.putShort((short) 0);
        // Only specs whose first byte is zero map onto two-byte TLS suites, so 3 specs with 2 of
        // them TLS give a suite list length of 4.
        for (int i = 9; i < 9 + specs; i += 3) {
            if (hello[i] == 0) {
                bb.put(hello[i + 1]).put(hello[i + 2]);
            }
        }
        bb.putShort(suites, (short) (bb.position() - suites - 2));
        // the null compression method
        bb.put((byte) 1).put((byte) 0);
        count = bb.position();
        // The record length goes at offset 3 and the handshake length at 7 to 8; byte 6, the high
        // byte of that three-byte length, stays 0 from putInt.
        bb.putShort(3, (short) (count - HEADER_SIZE));
        bb.putShort(7, (short) (count - HEADER_SIZE - 4));
    }

    // sends bytes to the peer
    void writeRecord(OutputStream out, byte[] data, int off, int len) throws IOException {
        // Sends the bytes in one write call.
        out.write(data, off, len);
    }
}
