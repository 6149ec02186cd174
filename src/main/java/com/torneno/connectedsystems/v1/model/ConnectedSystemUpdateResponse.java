package com.torneno.connectedsystems.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null components are left out of the serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ConnectedSystemUpdateResponse(String resource, String error, String message, String title) {
  // the record constructor is defined implicitly.
  // equals, hashCode, and toString are also automatically implemented
}
