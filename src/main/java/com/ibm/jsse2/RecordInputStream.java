/*
 * Serves application bytes to callers as an InputStream, drawing them from a RecordProtocol buffer
 * that the Connection refills whenever it runs dry. read(byte[], int, int) does all the work: it
 * loops between asking the source to fill the pending buffer and copying out whatever is there,
 * and both single-byte read() and skip() go through it. A static initializer reads a system
 * property with privileges and sets a debug flag, which also changes what available() reports. Any
 * exception while reading goes to the connection's handleError, and the caller sees end of stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class RecordInputStream extends InputStream
{
  /**
   * Scratch space that skip() reads into and then discards; its length caps each read made by skip
   * at 1024 bytes.
   */
  private static final byte[] skipBuffer = new byte[1024];
  private Connection source;
  /**
   * Holds received data not yet returned to the caller; source.fill loads it and the read methods
   * drain it.
   */
  RecordProtocol pending = new RecordProtocol();
  /**
   * Reused one-byte target, so read() can reuse the array version without allocating.
   */
  private final byte[] singleByte = new byte[1];

  private static final Debug debug;

  private static boolean debugEnabled;
  private static final String[] strings;

  static
  {
    strings = new String[] { decodeString(xorChars("")), decodeString(xorChars("")) };
    debug = Debug.getInstance(decodeString(xorChars("")));
    final String[] propertyStrings = { decodePropertyString(""), decodePropertyString("") };
    // Reads the property under doPrivileged so the lookup succeeds even when a security manager is
    // installed, falling back to the second decoded string as the default.
    String value = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return System.getProperty(propertyStrings[0], propertyStrings[1]);
      }
    });
    if (decodeString(xorChars("")).equalsIgnoreCase(value)) {
      if ((debug != null) && (Debug.isOn(decodeString(xorChars(""))))) {
        System.out.println(decodeString(xorChars("")));
      }
      debugEnabled = true;
    } else {
      debugEnabled = false;
    }
  }

  RecordInputStream(Connection src)
  {
    this.source = src;
  }

  @Override
  public int available()
    throws IOException
  {
    // Reports 0 without touching the connection when it is closed or nothing is buffered.
    if ((this.source.isClosed()) || (!(this.pending.hasData()))) {
      return 0;
    }
    int ret = this.pending.available();
    // When the debug flag is set, bytes still pending in the connection are counted as well as the
    // buffered ones.
    if (debugEnabled) {
      ret += this.source.pendingCount();
    }
    return ret;
  }

  @Override
  public synchronized int read()
    throws IOException
  {
    int ret = read(this.singleByte, 0, 1);
    if (ret <= 0)
      return -1;

    // The mask keeps a data byte of 0xFF as 255, so it cannot be mistaken for the -1 end-of-stream
    // value.
    return (0xFF & this.singleByte[0]);
  }

  @Override
  public synchronized int read(byte[] b, int off, int len)
    throws IOException
  {
    if (b == null)
    {
      throw new NullPointerException();
    }
    // Example: b.length 10, off 8, len 3 throws, because only 2 slots remain after off.
    if ((off < 0) || (len < 0) || (len > b.length - off))
    {
      throw new IndexOutOfBoundsException();
    }
    if (this.source.isClosed()) {
      return -1;
    }
    try {
      while (true) {
        // Nothing buffered: the source fills pending, and the loop repeats until data arrives or
        // the connection closes.
        if (this.pending.available() == 0) {
          this.source.fill(this.pending);
          if (this.source.isClosed()) {
            return -1;
          }
        }
        else {
          // n is bounded by both the request and the buffer, so len 100 with 40 buffered copies
          // 40.
          int n = Math.min(len, this.pending.available());
          int ret = this.pending.read(b, off, n);
          // A zero-length request returns 0 once data is buffered, instead of looping forever.
          if ((len == 0) && (ret == 0)) {
            return 0;
          }

          if ((ret == 0) && (debug != null) && (Debug.isOn(strings[0])))
          {
            System.out.println(strings[1]);
          }
          // A zero-byte read that was not requested goes round the loop again.
          if (ret != 0) {
            return ret;
          }
        }
      }
    } catch (Exception e) {
      this.source.handleError(e);

      return -1;
    }
  }

  @Override
  public synchronized long skip(long n)
    throws IOException
  {
    int actual;
    long sum = 0L;
    while (n > 0L) {
      // Example: n 2500 reads 1024, then 1024, then 452.
      actual = (int)Math.min(n, skipBuffer.length);
      actual = read(skipBuffer, 0, actual);
      // Stops at end of stream and returns the count skipped so far.
      if (actual <= 0)
        return sum;
      n -= actual;
      sum += actual;
    }
    return sum;
  }

  @Override
  public void close()
    throws IOException
  {
    this.source.close();
  }

  // first decoding pass: single-character strings get their only char flipped
  private static char[] xorChars(String s)
  {
    char[] c = s.toCharArray();
    if (c.length >= 2)
      return c;
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ 0x6D);
    return c;
  }

  // second decoding pass: XOR with a rolling five-value key
  private static String decodeString(char[] c)
  {
    int[] key = { 88, 25, 11, 96, 109 };
    int i = 0;
    while (i < c.length) {
      c[i] = (char)(c[i] ^ key[i % 5]);
      i++;
    }

    return new String(c).intern();
  }

  // decodes the system property name and its default value
  private static String decodePropertyString(String s)
  {
    int[] key = { 7, 78, 3, 35, 98 };
    char[] c = s.toCharArray();
    int i = 0;
    while (i < c.length) {
      c[i] = (char)(c[i] ^ key[i % 5]);
      i++;
    }

    return new String(c).intern();
  }
}
