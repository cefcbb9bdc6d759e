/*
 * Frames and unwraps TLS/SSL records held in a byte buffer, on top of RecordProtocol. readRecord
 * checks whether the next record is application data (type 23) once the format is known. If so, it
 * slices out the payload and moves the buffer past it. Otherwise it sets nonApplicationData, hands
 * the buffer to the inherited read path and returns an empty buffer. That flag then steers
 * getContentType and decryptRecord. decryptRecord decrypts, strips padding and checks the trailing
 * MAC, holding back any failure until every step has run; outgoing records are copied and passed
 * to the connection's transport.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class SSLRecordProcessor extends RecordProtocol {

    private ConnectionContext context;
    /**
     * Set by readRecord: true when the last record was not application data, which makes
     * getContentType defer to the superclass and decryptRecord take the buffered path.
     */
    private boolean nonApplicationData;
    /**
     * Shared zero-length buffer, returned when a record's content is handled elsewhere.
     */
    private static ByteBuffer emptyBuffer;

    SSLRecordProcessor(ConnectionContext connectionContext) {
	this.context = connectionContext;
    }

    @Override
    byte getContentType() {
	// Application data records report content type 23; others report the type the superclass
	// tracks.
	return nonApplicationData ? super.getContentType() : (byte) 23;
    }

    /**
     * Returns -1 when fewer than HEADER_SIZE bytes are available, so the caller can wait for more
     * input; the buffer's position is never moved.
     */
    int getRecordLength(ByteBuffer buffer) throws SSLException {
	if (buffer.remaining() < HEADER_SIZE) {
	    return -1;
	}
	int position = buffer.position();
	boolean v2Header;
	byte firstByte = buffer.get(position);
	// Until a record has fixed the format, a first byte other than 22 or 21 must be an SSLv2-style
	// header: high bit set and third byte 1 or 4. Anything else throws.
	if ((!this.formatKnown) && (firstByte != 22) && (firstByte != 21)) {
	    v2Header = (firstByte & 0x80) != 0;
	    if (v2Header && (
		    (buffer.get(position + 2) == 1) || (buffer.get(position + 2) == 4))) {
		ProtocolVersion version = ProtocolVersion.valueOf(buffer.get(position + 3), buffer.get(position + 4));
		checkRecordVersion(version, true);
		int lengthMask = v2Header ? 127 : 63;
		// The length comes from the low bits of the first two bytes plus two header bytes. For
		// example, bytes 0x80 0x2E give 0 + 46 + 2 = 48.
		return ((firstByte & lengthMask) << 8) + (buffer.get(position + 1) & 0xFF)
			+ (v2Header ? 2 : 3);
	    }
	    throw new SSLException(strings[1]);
	}
	ProtocolVersion recordVersion = ProtocolVersion.valueOf(buffer.get(position + 1), buffer.get(position + 2));
	checkRecordVersion(recordVersion, false);

	// A standard header locks the format, so later records skip the SSLv2 check.
	this.formatKnown = true;
	// Bytes 3 and 4 hold the big-endian payload length; for example, 0x01 0x00 gives 256 +
	// HEADER_SIZE.
	return ((buffer.get(position + 3) & 0xFF) << 8) + (buffer.get(position + 4) & 0xFF)
		+ HEADER_SIZE;
    }

    ByteBuffer decryptRecord(CipherState authenticator, RecordCipher cipher,
	    ByteBuffer buffer) throws BadPaddingException {
	// Non-application records were already passed to the inherited reader by readRecord, so they
	// are decrypted there and no payload is returned.
	if (this.nonApplicationData) {
	    decryptBuffered(authenticator, cipher);

	    return emptyBuffer;
	}

	// Padding and MAC failures are stored and thrown only at the end, so a padding failure does
	// not skip the MAC step.
	BadPaddingException failure = null;

	int macLength = ((authenticator instanceof MAC)) ? ((MAC) authenticator).getHashLength()
		: 0;
	// Length before decryption, used as the fallback limit when too few bytes remain to hold a
	// MAC.
	int remaining = buffer.remaining();

	if (!cipher.isNull()) {
	    try {
		int decryptResult = cipher.decrypt(authenticator, getContentType(), buffer);
		if (cipher.hasExplicitIv()) {
		    buffer.position(buffer.position() + decryptResult);
		}
		cipher.removePadding(buffer, macLength);

		buffer.position(decryptResult);
	    } catch (BadPaddingException e) {
		failure = e;
	    }

	}

	if (((authenticator instanceof MAC)) && (macLength != 0)) {
	    MAC mac = (MAC) authenticator;

	    int contentLimit = buffer.limit() - macLength;

	    // The content is too short for a MAC: a failure is recorded and the pre-decryption length
	    // is restored, so the MAC is still computed.
	    if (buffer.remaining() < macLength) {
		if (failure == null) {
		    failure = new BadPaddingException(strings[6]);
		}
		contentLimit = remaining - macLength;
		buffer.limit(remaining);
	    }

	    if ((macMismatch(getContentType(), buffer, mac, false))
		    && (failure == null)) {

		failure = new BadPaddingException(strings[5]);
	    }

	    // For CBC ciphers, a further MAC is computed over buf for a length derived from the
	    // original and content lengths, with the last argument true; its result is not used.
	    if (cipher.isCBCMode()) {
		int macDataLength = calculateRemainingLength(mac, remaining, contentLimit);
		if (macDataLength > buf.length) {
		    throw new RuntimeException(strings[7]);
		}
		computeMac(getContentType(), buf, 0, macDataLength, mac, true);
	    }

	    // The limit now excludes the MAC, so the returned slice holds only the content.
	    buffer.limit(contentLimit);
	}

	if (failure != null) {
	    throw failure;
	}

	return buffer.slice();
    }

    // Returns true when the trailing MAC bytes do not match the computed MAC.
    private static boolean macMismatch(
	    byte contentType, ByteBuffer buffer,
	    MAC mac, boolean simulate) {
	int position = buffer.position();
	int macLength = mac.getHashLength();

	int limit = buffer.limit();
	// The MAC fills the last macLength bytes; the limit is pulled in so that only the content is
	// hashed.
	int macStart = limit - macLength;

	buffer.limit(macStart);

	byte[] computed = mac.computeMacBuffer(contentType, buffer,
		simulate);
	if ((computed == null) || (macLength != computed.length)) {
	    throw new RuntimeException(strings[0]);
	}

	buffer.position(macStart);
	buffer.limit(limit);
	try {
	    // Every byte is compared rather than stopping at the first difference.
	    int[] counts = compareBytes(buffer, computed);
	    return counts[0] != 0;
	} finally {
	    // The buffer is left at its original position, with the limit at the MAC start.
	    buffer.position(position);
	    buffer.limit(macStart);
	}
    }

    // Counts mismatching (index 0) and matching (index 1) bytes.
    private static int[] compareBytes(ByteBuffer buffer, byte[] expected) {
	int[] counts = { 0, 0 };

	for (int index = 0; index < expected.length; index++) {
	    if (buffer.get() != expected[index]) {
		counts[0] += 1;
	    } else {
		counts[1] += 1;
	    }
	}
	return counts;
    }

    @Override
    void writeRecord(OutputStream stream,
	    byte[] data, int offset,
	    int length) throws IOException {
	// The given range is copied into its own buffer and flipped for reading before the transport
	// writes it.
	ByteBuffer outBuffer = ByteBuffer.allocate(length);
	outBuffer.put(data, offset, length);
	outBuffer.flip();

	this.context.transport.write(outBuffer);
    }

    ByteBuffer readRecord(ByteBuffer buffer) throws IOException {
	// Only application data with a known format is sliced here; anything else goes through the
	// inherited record reader.
	if ((this.formatKnown)
		&& (buffer.get(buffer.position()) == 23)) {
	    this.nonApplicationData = false;

	    int position = buffer.position();
	    int limit = buffer.limit();

	    checkRecordVersion(ProtocolVersion.valueOf(buffer.get(position + 1), buffer
		    .get(position + 2)), false);
	    int recordLength = getRecordLength(buffer);
	    assert (recordLength > 0);

	    if ((debug != null) && (Debug.isOn(strings[3]))) {
		try {
		    HexDumpEncoder encoder = new HexDumpEncoder();
		    ByteBuffer dumpBuffer = buffer.duplicate();
		    dumpBuffer.limit(position + recordLength);
		    System.out.println(strings[4] + recordLength);

		    ByteArrayOutputStream dumpStream = new ByteArrayOutputStream();
		    encoder.encodeBuffer(dumpBuffer, dumpStream);
		    System.out.println(dumpStream.toString(strings[2]));
		} catch (IOException e) {
		    // debug output failures are ignored
		}
	    }

	    // The payload runs from just after the header to the record end; for example, position 10
	    // and length 37 give a limit of 47.
	    buffer.position(position + HEADER_SIZE);
	    buffer.limit(position + recordLength);

	    ByteBuffer payload = buffer.slice();

	    // The caller's buffer moves past the record and gets its limit back, so the next read
	    // starts at the following record.
	    buffer.position(buffer.limit());
	    buffer.limit(limit);
	    return payload;
	}
	this.nonApplicationData = true;
	read(new InputRecord(buffer), null);

	return emptyBuffer;
    }

    static {
	emptyBuffer = ByteBuffer.allocate(0);
    }

    private static final String[] strings;

    // Strings are stored XOR-encoded and decoded once at class load.
    static {
	String[] encoded = { "", "", "", "", "", "", "", "" };
	String[] decoded = new String[encoded.length];
	int key;

	for (int i = 0; i < encoded.length; i++) {
	    char[] chars = encoded[i].toCharArray();
	    for (int j = 0; j < chars.length; j++) {
		// The key cycles through five values by character index, and each decoded string is
		// interned.
		switch (j % 5) {
		case 0:
		    key = 5;
		    break;
		case 1:
		    key = 68;
		    break;
		case 2:
		    key = 18;
		    break;
		case 3:
		    key = 55;
		    break;
		default:
		    key = 46;
		}
		chars[j] = ((char) (chars[j] ^ key));
	    }
	    decoded[i] = new String(chars).intern();
	}

	strings = decoded;
    }
}
