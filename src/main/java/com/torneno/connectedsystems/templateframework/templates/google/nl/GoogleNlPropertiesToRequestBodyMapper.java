/*
 * Serializes a GoogleNLProperties to a JSON string with Jackson, using one ObjectMapper created
 * per mapper instance and reused on every call.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class GoogleNlPropertiesToRequestBodyMapper {
  private final ObjectMapper mapper;

  public GoogleNlPropertiesToRequestBodyMapper() {
    mapper = new ObjectMapper();
  }

  public String mapToRequestBody(GoogleNLProperties googleNlProperties) {
    String json;

    try {
      json = mapper.writeValueAsString(googleNlProperties);
    } catch (JsonProcessingException e) {
      // Jackson's checked exception is rethrown unchecked with the original as its cause, so
      // callers need no throws clause.
      throw new RuntimeException(e);
    }

    return json;
  }
}
