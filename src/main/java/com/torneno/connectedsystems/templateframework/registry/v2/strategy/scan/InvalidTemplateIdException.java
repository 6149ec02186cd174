/*
 * Unchecked, message-only exception that IdGenerator throws for integration or client API major
 * versions.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

public final class InvalidTemplateIdException extends RuntimeException {

  public InvalidTemplateIdException(String message) {
    super(message);
  }
}
