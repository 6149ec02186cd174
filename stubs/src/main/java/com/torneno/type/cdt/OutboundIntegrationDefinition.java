// Stand-in for the platform: the OutboundIntegrationDefinition data type (an integration as the
// designer saves it): its record type (parameters and shared parameters: dictionaries, as Any
// Type) and a Java bean of it.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import javax.xml.namespace.QName;

public class OutboundIntegrationDefinition {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "OutboundIntegrationDefinition");

  static {
    type();
  }

  /** The record type (registered on first use). */
  static Type<?> type() {
    return Type.registerRecordType(QNAME,
        new String[] {"uuid", "name", "integrationType", "connectedSystemUuid", "isWrite", "parameters",
            "sharedParameters", "integrationOutputs", "ruleDefinition", "isRequestResponseLoggingEnabled"},
        new Type<?>[] {Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.BOOLEAN, Type.VARIANT, Type.VARIANT,
            IntegrationOutput.type().listOf(), RuleDefinition.type(), Type.BOOLEAN});
  }

  private String uuid;
  private String name;
  private String integrationType;
  private String connectedSystemUuid;
  private Boolean isWrite;
  private TypedValue parameters;
  private TypedValue sharedParameters;
  private List<IntegrationOutput> integrationOutputs;
  private RuleDefinition ruleDefinition;
  private Boolean isRequestResponseLoggingEnabled;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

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

  public boolean isIsWrite() {
    return Boolean.TRUE.equals(isWrite);
  }

  public void setIsWrite(Boolean isWrite) {
    this.isWrite = isWrite;
  }

  public TypedValue getParameters() {
    return parameters;
  }

  public void setParameters(TypedValue parameters) {
    this.parameters = parameters;
  }

  public TypedValue getSharedParameters() {
    return sharedParameters;
  }

  public void setSharedParameters(TypedValue sharedParameters) {
    this.sharedParameters = sharedParameters;
  }

  public List<IntegrationOutput> getIntegrationOutputs() {
    return integrationOutputs;
  }

  public void setIntegrationOutputs(List<IntegrationOutput> integrationOutputs) {
    this.integrationOutputs = integrationOutputs;
  }

  public RuleDefinition getRuleDefinition() {
    return ruleDefinition;
  }

  public void setRuleDefinition(RuleDefinition ruleDefinition) {
    this.ruleDefinition = ruleDefinition;
  }

  public Boolean isIsRequestResponseLoggingEnabled() {
    return isRequestResponseLoggingEnabled;
  }

  public Boolean getIsRequestResponseLoggingEnabled() {
    return isRequestResponseLoggingEnabled;
  }

  public void setIsRequestResponseLoggingEnabled(Boolean isRequestResponseLoggingEnabled) {
    this.isRequestResponseLoggingEnabled = isRequestResponseLoggingEnabled;
  }
}
