// Stand-in for the platform's streaming JSON library: malformed input, with the text read just before the fault.
package com.torneno.streamingjson;

public class JsonParseException extends RuntimeException {
  private final String fragment;

  public JsonParseException(String message, String fragment, Throwable cause) {
    super(message, cause);
    this.fragment = fragment;
  }

  public String getFragment() {
    return fragment;
  }
}
