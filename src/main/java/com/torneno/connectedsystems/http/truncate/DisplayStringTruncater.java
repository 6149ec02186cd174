package com.torneno.connectedsystems.http.truncate;

/**
 * Utility class for truncating a string that's over certain maximum length
 */
public final class DisplayStringTruncater {

  private DisplayStringTruncater() {}

  /**
   * Truncates an input string (if necessary) so it isn't longer than a provided length.
   * @param text - The input string
   * @param maxLength - The desired max length the string should be truncated to
   * @return The input string truncated, or the entire input if it is short enough
   */
  public static String truncateToMaxLen(String text, int maxLength) {
    if (text == null) {
      return null;
    }

    if (text.length() > maxLength) {
      // Avoid splitting a surrogate pair
      int correctedMaxWidth = maxLength;
      // A low surrogate at the cut point means the char before it is a high surrogate, so the cut
      // moves back one. With maxLength 3 and "ab" followed by an emoji and "c", the result is
      // "ab...".
      if (Character.isLowSurrogate(text.charAt(maxLength)) && maxLength > 0) {
        correctedMaxWidth = maxLength - 1;
      }

      String correctedSubStr = text
          .substring(0, Math.min(text.length(), correctedMaxWidth));
      // The suffix adds three chars, so the result can be up to maxLength + 3 long.
      return correctedSubStr + "...";

    } else {
      return text;
    }

  }
}
