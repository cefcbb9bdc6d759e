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

  private static int recordLength(byte type) {
    try
    {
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
    } catch (RuntimeException localRuntimeException) {
      throw localRuntimeException;
    }
  }

  void markDirty() {
    dirty = true;
  }

  @Override
  public void flush()
    throws IOException
  {
    dirty = false;
  }

  boolean isDirty() {
    return dirty;
  }

  @Override
  void writeBytes(OutputStream writeMode, byte[] buf, int off, int len, int limit)
    throws IOException
  {
    ByteBuffer source = (ByteBuffer)ByteBuffer.allocate(len).put(buf, off, len).flip();
    transport.write(source);
  }

  void writeMessage(CipherState writeMode, RecordCipher writeCipher)
    throws IOException
  {
    try
    {
      switch (getType())
      {
      case 20:
      case 22:
      case 21:
        if (!isEnabled()) {
          encode(writeMode, writeCipher);
          flushRecords(null, false, null);
        }
        return;
      }
      throw new RuntimeException(strings[4]);
    } catch (IOException localIOException) {
      throw localIOException;
    }
  }

  void writeRecord(OutputRecord data, CipherState writeMode, RecordCipher writeCipher)
    throws IOException
  {
    int length;
    try
    {
      assert getType() == 23;

      if (writeMode == HmacPrf.instance) {
        return;
      }

      if (data.remaining() == 0) {
        return;
      }

      if (state.isOneByteSplit(writeCipher, handshake)) {
        writeRecordFragment(data, writeMode, writeCipher, 1);
        data.finish();
        length = Math.min(data.remaining(), 15846);
      }
      else {
        length = Math.min(data.remaining(), 16384);
      }
      if (length > 0)
        writeRecordFragment(data, writeMode, writeCipher, length);
    } catch (IOException localIOException1) {
      throw localIOException1;
    }
  }

  void writeRecordFragment(OutputRecord data, CipherState writeMode, RecordCipher writeCipher, int length)
    throws IOException
  {
    ByteBuffer bb = data.buffer;
    int recordContentStart = bb.position();
    int recordContentPastEnd = bb.limit();
    int recordContentPayloadStart = recordContentStart + 5 + writeCipher.getExplicitIvLength();

    bb.position(recordContentPayloadStart);
    data.advance(length);
    bb.limit(bb.position());

    bb.position(recordContentPayloadStart);

    byte[] buf2;
    byte[] buf;
    if ((writeMode instanceof HmacPrf))
    {
      HmacPrf hp = (HmacPrf)writeMode;
      if (hp.getHashLength() != 0)
      {
        buf2 = hp.computeMacBuffer(getType(), bb, false);

        bb.limit(bb.limit() + buf2.length);
        bb.put(buf2);
        bb.limit(bb.position());
        bb.position(recordContentPayloadStart);
      }
    }
    if (writeCipher.isNull())
    {
      bb.position(bb.limit());
    } else {
      if ((handshake.value >= ProtocolVersion.EXPLICIT_IV_VERSION.value) && ((writeCipher.hasExplicitIv()) || (writeCipher.isStreamCipher())))
      {
        buf = writeCipher.encrypt(writeMode, getType(), bb.remaining());

        bb.position(recordContentStart + 5);
        bb.put(buf);
        if (!(writeCipher.isStreamCipher())) {
          bb.position(recordContentStart + 5);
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
    int payloadLength = bb.limit() - recordContentStart - 5;
    bb.put(recordContentStart, getType());
    bb.put(recordContentStart + 1, handshake.major);
    bb.put(recordContentStart + 2, handshake.minor);
    bb.put(recordContentStart + 3, (byte)(payloadLength >> 8));
    bb.put(recordContentStart + 4, (byte)payloadLength);

    bb.limit(recordContentPastEnd);
  }

}
