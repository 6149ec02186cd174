/*
 * Registers the SQL Server template with dbType SQLServer, the BASIC and OAUTH_CLIENT_CREDENTIALS
 * auth types and accessToken as its access token property key. It also returns true from
 * includeTLSOptionsNotice, which pairs with the localizer key
 * connectedsystem.tlsOptions.value.SQLServer.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

import java.util.Arrays;
import java.util.List;

@TemplateId(name = "SqlServerConnectedSystem")
public class SqlServerConnectedSystem extends DataSourceConnectedSystem {

  private static final List<AuthType> supportedAuthTypes = Arrays.asList(AuthType.BASIC, AuthType.OAUTH_CLIENT_CREDENTIALS);
  /**
   * Oracle uses oracle.jdbc.accessToken, but the key here is the bare accessToken.
   */
  private static final String accessTokenPropertyKey = "accessToken";

  public SqlServerConnectedSystem() {
    this.dbType = DbType.SQLServer;
  }

  @Override
  protected boolean includeTLSOptionsNotice() {
    return true;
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
