/*
 * Reads one line from a buffer as UTF-8, taking limit as the position of the line's line feed, and
 * also holds the lowercase hex digit bytes.
 */
package utf8;

import buffers.Buffer;

import runtime.ParamChecks;

import java.io.EOFException;

import text.ranges.Charsets;

public final class Utf8Lines {


   /**
    * Sixteen bytes, indexed by a nibble's value.
    */
   public static final byte[] HEX_DIGITS;

   static {
      byte[] digits = "0123456789abcdef".getBytes(Charsets.UTF_8);
      ParamChecks.checkExpressionNotNull("(this as java.lang.String).getBytes(charset)", digits);
      HEX_DIGITS = digits;
   }

   // a line ending in CR LF drops both bytes, otherwise only the LF
   public static final String readUtf8Line(Buffer $this$readUtf8Line, long limit) throws EOFException {
      ParamChecks.checkParameterNotNull("$this$readUtf8Line", $this$readUtf8Line);
      String line;
      // For buffer bytes "ab\r\n" and limit 3, byte 2 is CR, so two bytes are read as "ab" and the
      // CR LF pair is skipped. The limit > 0 check keeps an empty line from reading index -1.
      if(limit > 0L && $this$readUtf8Line.byteAt(limit - (long)1) == (byte)13) {
         String crLine = $this$readUtf8Line.readString(limit - (long)1, Charsets.UTF_8);
         $this$readUtf8Line.skip((long)2);
         line = crLine;
      } else {
         String lfLine = $this$readUtf8Line.readString(limit, Charsets.UTF_8);
         $this$readUtf8Line.skip((long)1);
         line = lfLine;
      }

      return line;
   }
}
