/*
 * Builds protocol records of one content type, fixed at construction, and hands their bytes to a
 * Transport. The constructor sizes the base RecordLayer buffer with recordLength. writeMessage
 * encodes and flushes types 20, 21 and 22 through the base class. writeRecord cuts type 23 data
 * from an OutputRecord into fragments, and writeRecordFragment builds each one in place: it
 * appends the MAC, encrypts, and writes the five-byte header. writeBytes sends encoded bytes
 * straight to the transport. The dirty flag is set by markDirty and cleared by flush, which writes
 * nothing itself.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class RecordOutputStream extends RecordLayer
{
  private Transport transport;
  private ConnectionContext state;
  private boolean dirty = false;
  private static final String[] strings;

  // string table, XOR-encoded with a rolling five-value key
  static
  {
    String[] encoded = { "", "", "", "", "", "" };
    int[] key = { 63, 19, 117, 126, 94 };
    strings = new String[encoded.length];
    for (int k = 0; k < encoded.length; k++) {
      char[] chars = encoded[k].toCharArray();
      int i = 0;
      while (i < chars.length) {
        chars[i] ^= key[i % 5];
        i++;
      }
      strings[k] = new String(chars).intern();
    }
  }

  RecordOutputStream(byte type, ConnectionContext connState) {
    super(type, recordLength(type));
    transport = connState.transport;
    state = connState;
  }

  /**
   * Buffer size per type: 22 gives 16921, 20 and 21 give 539, 23 gives 0. Any other type throws
   * with the type appended to the message.
   */
  private static int recordLength(byte type) {
    switch (type)
    {
    case 22:
      return 16921;
    case 21:
    case 20:
      return 539;
    case 23:
      return 0;
    }
    throw new RuntimeException(strings[5] + type);
  }

  void markDirty() {
    dirty = true;
  }

  @Override
  public void flush()
    throws IOException
  {
    // Only clears the flag; writeBytes has already passed the bytes to the transport.
    dirty = false;
  }

  boolean isDirty() {
    return dirty;
  }

  @Override
  void writeBytes(OutputStream out, byte[] buf, int off, int len, int limit)
    throws IOException
  {
    // Copies the slice into a new buffer and flips it, so the transport sees exactly len bytes
    // from position 0; out and limit are not used.
    ByteBuffer source = ByteBuffer.allocate(len).put(buf, off, len).flip();
    transport.write(source);
  }

  void writeMessage(CipherState writeAuthenticator, RecordCipher writeCipher)
    throws IOException
  {
    switch (getType())
    {
    case 20:
    case 22:
    case 21:
      // Encoding and flushing happen only when isEnabled() is false; otherwise the call returns
      // having done nothing.
      if (!isEnabled()) {
        encode(writeAuthenticator, writeCipher);
        flushRecords(null, false, null);
      }
      return;
    }
    // Type 23 and any unknown type throw here; application data must go through writeRecord.
    throw new RuntimeException(strings[4]);
  }

  void writeRecord(OutputRecord data, CipherState writeAuthenticator, RecordCipher writeCipher)
    throws IOException
  {
    int length;
    assert getType() == 23;

    // No record is written when the authenticator is the shared MAC.instance object itself.
    if (writeAuthenticator == MAC.instance) {
      return;
    }

    if (data.remaining() == 0) {
      return;
    }

    // Split mode sends a one-byte fragment first; after data.finish(), the next fragment is capped
    // at 15846, so 20000 remaining bytes give 1 then 15846.
    if (state.isOneByteSplit(writeCipher, handshake)) {
      writeRecordFragment(data, writeAuthenticator, writeCipher, 1);
      data.finish();
      length = Math.min(data.remaining(), 15846);
    }
    else {
      length = Math.min(data.remaining(), MAX_FRAGMENT);
    }
    // Skips the second fragment when nothing is left after the split.
    if (length > 0)
      writeRecordFragment(data, writeAuthenticator, writeCipher, length);
  }

  void writeRecordFragment(OutputRecord data, CipherState writeAuthenticator, RecordCipher writeCipher, int length)
    throws IOException
  {
    ByteBuffer bb = data.buffer;
    int recordContentStart = bb.position();
    int recordContentPastEnd = bb.limit();
    // The payload starts after the five-byte header and the space kept for an explicit IV, which
    // is filled later.
    int recordContentPayloadStart = recordContentStart + HEADER_SIZE + writeCipher.getExplicitIvLength();

    bb.position(recordContentPayloadStart);
    // Moves over length payload bytes; the limit then marks their end, so the MAC and cipher cover
    // only this fragment.
    data.advance(length);
    bb.limit(bb.position());

    bb.position(recordContentPayloadStart);

    byte[] macBytes;
    byte[] explicitIv;
    if ((writeAuthenticator instanceof MAC))
    {
      MAC mac = (MAC)writeAuthenticator;
      // A zero hash length means no MAC is appended.
      if (mac.getHashLength() != 0)
      {
        macBytes = mac.computeMacBuffer(getType(), bb, false);

        // Grows the limit by the MAC size and writes the MAC right after the payload. It then sets
        // the limit at the MAC's end and rewinds to the payload start for encryption.
        bb.limit(bb.limit() + macBytes.length);
        bb.put(macBytes);
        bb.limit(bb.position());
        bb.position(recordContentPayloadStart);
      }
    }
    if (writeCipher.isNull())
    {
      // With a null cipher, the plaintext and MAC stay as they are; position moves to the end.
      bb.position(bb.limit());
    } else {
      // An explicit IV is used only from EXPLICIT_IV_VERSION on, and only for ciphers that have
      // one or are stream ciphers.
      if ((handshake.value >= ProtocolVersion.EXPLICIT_IV_VERSION.value) && ((writeCipher.hasExplicitIv()) || (writeCipher.isStreamCipher())))
      {
        explicitIv = writeCipher.encrypt(writeAuthenticator, getType(), bb.remaining());

        // Writes the IV into the gap after the header. Block ciphers rewind so the IV falls inside
        // the encrypted range, while stream ciphers leave position after it.
        bb.position(recordContentStart + HEADER_SIZE);
        bb.put(explicitIv);
        if (!(writeCipher.isStreamCipher())) {
          bb.position(recordContentStart + HEADER_SIZE);
        }
      }
      writeCipher.finishRecord(bb, recordContentPastEnd);
      if (debug != null) {
        if (Debug.isOn(strings[0])) {
          System.out.println(Thread.currentThread().getName() + strings[3] + handshake + " " + RecordProtocol.contentTypeName(getType()) + strings[1] + length);
        }
        else if ((Debug.isOn(strings[2])) && (getType() == 20))
        {
          System.out.println(Thread.currentThread().getName() + strings[3] + handshake + " " + RecordProtocol.contentTypeName(getType()) + strings[1] + length);
        }
      }

    }

    // five-byte record header: type, version, payload length
    int payloadLength = bb.limit() - recordContentStart - HEADER_SIZE;
    bb.put(recordContentStart, getType());
    bb.put(recordContentStart + 1, handshake.major);
    bb.put(recordContentStart + 2, handshake.minor);
    // Length goes high byte first: 300 gives 1 then 44.
    bb.put(recordContentStart + 3, (byte)(payloadLength >> 8));
    bb.put(recordContentStart + 4, (byte)payloadLength);

    // Restores the caller's original limit so the OutputRecord still covers data beyond this
    // record.
    bb.limit(recordContentPastEnd);
  }

}
