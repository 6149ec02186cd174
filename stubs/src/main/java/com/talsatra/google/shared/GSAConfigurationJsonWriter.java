// Stand-in for the platform: the maker's shared Google library. Writes a service account's JSON
// key for the designer's diagnostics, with its secrets masked.
package com.talsatra.google.shared;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class GSAConfigurationJsonWriter {
  static final String MASK = "********";
  private static final String[] SECRETS = {"private_key", "private_key_id"};

  public String writeToJsonForDiagnostics(GSAConfiguration configuration) throws IOException {
    JsonNode key = configuration.parse();
    if (key instanceof ObjectNode) {
      for (String secret : SECRETS) {
        if (key.has(secret)) {
          ((ObjectNode) key).put(secret, MASK);
        }
      }
    }
    return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(key);
  }
}
