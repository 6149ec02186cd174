// Stand-in for the platform: thrown when a type id or name is not registered.
package com.torneno.suiteapi.type.exceptions;

public class InvalidTypeException extends Exception {
  public InvalidTypeException(String message) {
    super(message);
  }
}
