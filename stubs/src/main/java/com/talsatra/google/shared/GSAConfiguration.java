// Stand-in for the platform: the maker's shared Google library. A Google service account as a
// connected system stores it: the service account's JSON key, as Google issues it.
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class GSAConfiguration {
  /** The connected system's property that holds the JSON key. */
  public static final String SERVICE_ACCOUNT_KEY = "serviceAccountKey";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String serviceAccountKey;

  public GSAConfiguration(String serviceAccountKey) {
    this.serviceAccountKey = serviceAccountKey;
  }

  public static GSAConfiguration from(SimpleConfiguration configuration) {
    return new GSAConfiguration(configuration == null ? null : configuration.getValue(SERVICE_ACCOUNT_KEY));
  }

  public String getServiceAccountKey() {
    return serviceAccountKey;
  }

  /** The key parsed; throws IOException when it is not JSON. */
  JsonNode parse() throws IOException {
    return MAPPER.readTree(serviceAccountKey);
  }

  /** Valid when the key is a service account's JSON key with its e-mail and private key. */
  public boolean isValid() {
    if (serviceAccountKey == null || serviceAccountKey.trim().isEmpty()) {
      return false;
    }
    try {
      JsonNode key = parse();
      return key != null && "service_account".equals(key.path("type").asText())
          && !key.path("client_email").asText().isEmpty() && !key.path("private_key").asText().isEmpty();
    } catch (IOException e) {
      return false;
    }
  }
}
