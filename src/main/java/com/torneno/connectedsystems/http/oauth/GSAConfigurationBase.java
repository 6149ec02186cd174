/*
 * Read-only view of the GSA token settings, implemented by GSAConfiguration, whose ArrayList
 * scopes getter satisfies the List return type here.
 */
package com.torneno.connectedsystems.http.oauth;

import java.security.PrivateKey;
import java.util.List;

public interface GSAConfigurationBase {

  public List<String> getGsaScopes();
  public String getGsaPrivateKeyString();
  public PrivateKey getGsaPrivateKey();
  public String getGsaPrivateKeyId();
  public String getGsaProjectId();
  public String getGsaClientEmail();
  public String getGsaUserEmail();
}
