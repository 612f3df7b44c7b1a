package org.welmetra.android.util;

public final class Hex {

  /**
   * Two hex digits per byte, high nibble first; lowerCase picks a-f over A-F.
   */
  public static String encode(byte[] data, boolean lowerCase) {
    String digits = lowerCase ? "0123456789abcdef" : "0123456789ABCDEF";
    StringBuilder builder = new StringBuilder(data.length * 2);
    for (byte b : data) {
      builder.append(digits.charAt((b >> 4) & 0x0f));
      builder.append(digits.charAt(b & 0x0f));
    }
    return builder.toString();
  }

}
