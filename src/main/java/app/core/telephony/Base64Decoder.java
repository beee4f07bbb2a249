/*
 * Decodes standard Base64 text, in groups of four characters, into bytes. decodeChar maps each
 * character to its 6-bit value. decodeInto joins four values into 24 bits and writes up to three
 * bytes, stopping at padding. decode collects the bytes in memory.
 */
package app.core.telephony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64Decoder {

  private static final char[] CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /**
   * An unknown character throws. '=' yields 0, so padding adds only zero bits to the group.
   */
  public static int decodeChar(final char code) {
    if (code >= 'A' && code <= 'Z') {
      return (code - 'A');
    }
    if (code >= 'a' && code <= 'z') {
      return (code - 'a') + 26;
    }
    if (code >= '0' && code <= '9') {
      return (code - '0') + 52;
    }
    if (code == '+') {
      return (62);
    }
    if (code == '/') {
      return (63);
    }
    if (code == '=') {
      return (0);
    }
    throw new RuntimeException("unexpected code: " + code);
  }

  public static void decodeInto(final String s, final ByteArrayOutputStream out) throws IOException {
    int ndx = 0;
    final int len = s.length();

    while (true) {
      // skip whitespace
      while (ndx < len && s.charAt(ndx) <= ' ') {
        ndx++;
      }

      if (ndx == len) {
        break;
      }

      int bits = Base64Decoder.decodeChar(s.charAt(ndx));
      bits <<= 18;
      bits += Base64Decoder.decodeChar(s.charAt(ndx + 1)) << 12;
      bits += Base64Decoder.decodeChar(s.charAt(ndx + 2)) << 6;
      bits += Base64Decoder.decodeChar(s.charAt(ndx + 3));

      // Example: "TWE=" gives 19, 22, 4 and 0, so bits = 5071104. The bytes are 77 and 97, and the
      // '=' at the fourth position stops before a third byte.
      out.write((bits >> 16) & 0xff);
      if (s.charAt(ndx + 2) == '=') {
        break;
      }
      out.write((bits >> 8) & 0xff);
      if (s.charAt(ndx + 3) == '=') {
        break;
      }
      out.write(bits & 0xff);
      ndx += 4;
    }
  }

  public static byte[] decode(final String s) {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      decodeInto(s, bos);
    } catch (final IOException e) {
      // The IOException is replaced by an unchecked exception with no message and no cause.
      throw new RuntimeException();
    }
    final byte[] decodedBytes = bos.toByteArray();
    try {
      bos.close();
    } catch (final IOException e) {
      System.err.println("Error while decoding BASE64: " + e.toString());
    }
    return decodedBytes;
  }
}
