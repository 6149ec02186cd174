/*
 * Registers the Oracle template with dbType Oracle, limits its auth types to BASIC and
 * OAUTH_CLIENT_CREDENTIALS, and reports oracle.jdbc.accessToken as its access token property key.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

import java.util.Arrays;
import java.util.List;

@TemplateId(name = "OracleConnectedSystem")
public class OracleConnectedSystem extends DataSourceConnectedSystem {

  /**
   * Arrays.asList gives a fixed-size list that every instance shares, so callers cannot add or
   * remove entries.
   */
  private static final List<AuthType> supportedAuthTypes = Arrays.asList(AuthType.BASIC, AuthType.OAUTH_CLIENT_CREDENTIALS);
  private static final String accessTokenPropertyKey = "oracle.jdbc.accessToken";

  public OracleConnectedSystem() {
    this.dbType = DbType.Oracle;
  }

  @Override
  protected List<AuthType> getSupportedAuthTypes() {
    return supportedAuthTypes;
  }

  @Override
  protected String getAccessTokenPropertyKey() {
    return accessTokenPropertyKey;
  }
}
