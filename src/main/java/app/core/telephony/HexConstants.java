/*
 * Holds a zero default value and a private table of uppercase hex digits.
 */
package app.core.telephony;

public final class HexConstants {

  public static final int DEFAULT_VALUE = 0;

  private final static char[] DIGITS = "0123456789ABCDEF".toCharArray();

  public HexConstants() {
  }
}
