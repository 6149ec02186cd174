// Stand-in for the platform: the integration design object as kept in the content store.
package com.torneno.rules.integrations;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.IntegrationOutput;

import java.util.ArrayList;
import java.util.List;

public class OutboundIntegration extends Content {
  private String integrationType;
  private String connectedSystemUuid;
  private boolean isWrite;
  private TypedValue configParameters;
  private TypedValue sharedConfigParameters;
  private List<IntegrationOutput> integrationOutputs = new ArrayList<>();
  private String definition;
  private Boolean isRequestResponseLoggingEnabled;
  private Long forum;

  public String getIntegrationType() {
    return integrationType;
  }

  public void setIntegrationType(String integrationType) {
    this.integrationType = integrationType;
  }

  public String getConnectedSystemUuid() {
    return connectedSystemUuid;
  }

  public void setConnectedSystemUuid(String connectedSystemUuid) {
    this.connectedSystemUuid = connectedSystemUuid;
  }

  public boolean getIsWrite() {
    return isWrite;
  }

  public void setIsWrite(boolean isWrite) {
    this.isWrite = isWrite;
  }

  public TypedValue getConfigParameters() {
    return configParameters;
  }

  public void setConfigParameters(TypedValue configParameters) {
    this.configParameters = configParameters;
  }

  public TypedValue getSharedConfigParameters() {
    return sharedConfigParameters;
  }

  public void setSharedConfigParameters(TypedValue sharedConfigParameters) {
    this.sharedConfigParameters = sharedConfigParameters;
  }

  public List<IntegrationOutput> getIntegrationOutputs() {
    return integrationOutputs;
  }

  public void setIntegrationOutputs(List<IntegrationOutput> integrationOutputs) {
    this.integrationOutputs = integrationOutputs;
  }

  /** The expression the integration runs. */
  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  /** Unset counts as off. */
  public boolean getIsRequestResponseLoggingEnabled() {
    return Boolean.TRUE.equals(isRequestResponseLoggingEnabled);
  }

  public void setIsRequestResponseLoggingEnabled(boolean isRequestResponseLoggingEnabled) {
    this.isRequestResponseLoggingEnabled = isRequestResponseLoggingEnabled;
  }

  /** The discussion forum of the object, 0 or null for none. */
  public Long getForum() {
    return forum;
  }

  public void setForum(Long forum) {
    this.forum = forum;
  }
}
