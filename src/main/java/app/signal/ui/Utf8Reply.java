package app.signal.ui;

import java.nio.charset.StandardCharsets;

/**
 * Volley decodes a reply whose Content-Type names no charset as ISO-8859-1, while the receiver
 * sends UTF-8.
 */
public class Utf8Reply {
  /**
   * Turns such a reply back into its bytes and decodes them as UTF-8.
   */
  public static String decode(String response) {
    return new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  }
}
