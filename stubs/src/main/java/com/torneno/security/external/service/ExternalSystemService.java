// Stand-in for the platform: the store of credentials for outside systems, kept in memory.
// A credential belongs to a system key and a field, and either to one user or to the whole system.
package com.torneno.security.external.service;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalSystemService {
  private static final String SYSTEM_SCOPE = "";

  private final Map<String, Map<String, String>> credentials = new ConcurrentHashMap<>();

  public Optional<String> getUserCredential(String systemKey, String username, String field) {
    return get(key(systemKey, username), field);
  }

  public void setUserCredential(String systemKey, String username, String field, String value) {
    set(key(systemKey, username), field, value);
  }

  public Optional<String> getSystemCredential(String systemKey, String field) {
    return get(key(systemKey, SYSTEM_SCOPE), field);
  }

  public void setSystemCredential(String systemKey, String field, String value) {
    set(key(systemKey, SYSTEM_SCOPE), field, value);
  }

  /** Whether the user has any credential stored for the system. */
  public boolean hasUserCredentials(String systemKey, String username) {
    Map<String, String> fields = credentials.get(key(systemKey, username));
    return fields != null && !fields.isEmpty();
  }

  /** Removes every credential of the system, of all users and of the system itself. */
  public void removeCredentials(String systemKey) {
    credentials.keySet().removeIf(k -> k.startsWith(systemKey + "\u0000"));
  }

  private Optional<String> get(String key, String field) {
    Map<String, String> fields = credentials.get(key);
    return fields == null ? Optional.empty() : Optional.ofNullable(fields.get(field));
  }

  private void set(String key, String field, String value) {
    Map<String, String> fields = credentials.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    if (value == null) {
      fields.remove(field);
    } else {
      fields.put(field, value);
    }
  }

  private static String key(String systemKey, String scope) {
    return systemKey + "\u0000" + (scope == null ? SYSTEM_SCOPE : scope);
  }
}
