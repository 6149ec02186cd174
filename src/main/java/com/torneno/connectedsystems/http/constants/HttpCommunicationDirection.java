package com.torneno.connectedsystems.http.constants;

/**
 * Indicates the direction of communication for which body records are collected
 */
public enum HttpCommunicationDirection {
  RESPONSE("response"),
  REQUEST("request");

  private String string;

  HttpCommunicationDirection(String string) {
    this.string = string;
  }

  /**
   * Returns the lowercase label, not the constant name, e.g. "response" for RESPONSE.
   */
  @Override
  public String toString() {
    return this.string;
  }
}
