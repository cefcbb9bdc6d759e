// Stands in for the platform's hex dump encoder (outside code). Written from
// its one caller, com.ibm.jsse2.SSLRecordProcessor.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public HexDumpEncoder() {
    }

    // Writes the buffer's remaining bytes (consuming them), 16 a line: the
    // offset, the bytes in hex, then the printable ones as text
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        byte[] line = new byte[16];
        for (int offset = 0; buffer.hasRemaining(); offset += 16) {
            int n = Math.min(16, buffer.remaining());
            buffer.get(line, 0, n);
            sb.setLength(0);
            sb.append(String.format("%04X: ", offset));
            for (int i = 0; i < 16; i++) {
                if (i < n) {
                    sb.append(HEX[(line[i] >> 4) & 0x0F]).append(HEX[line[i] & 0x0F]).append(' ');
                } else {
                    sb.append("   ");
                }
                if (i == 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                int c = line[i] & 0xFF;
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append('\n');
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }
}
