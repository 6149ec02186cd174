/*
 * Mutable bean that groups the connected system, integration and client API template entries for
 * one major version, filled through setters.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth.xml;

import java.util.List;

/**
 * Holds the templates of one major version of a connected system defined in plugin XML.
 */
public class ConnectedSystemVersionXml {

  /**
   * The three lists stay null until their setters run. Setters keep the given reference, so later
   * changes by the caller show through the getters.
   */
  private List<ConnectedSystemTemplateXml> connectedSystemTemplates;
  private List<IntegrationTemplateXml> integrationTemplates;
  private List<ClientApiTemplateXml> clientApiTemplates;
  /**
   * Defaults to 0 if setMajorVersion is never called.
   */
  private int majorVersion;

  public void setMajorVersion(int majorVersion) {
    this.majorVersion = majorVersion;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public List<ConnectedSystemTemplateXml> getConnectedSystemTemplates() {
    return connectedSystemTemplates;
  }

  public void setConnectedSystemTemplates(List<ConnectedSystemTemplateXml> connectedSystemTemplates) {
    this.connectedSystemTemplates = connectedSystemTemplates;
  }

  public List<IntegrationTemplateXml> getIntegrationTemplates() {
    return integrationTemplates;
  }

  public void setIntegrationTemplates(List<IntegrationTemplateXml> integrationTemplates) {
    this.integrationTemplates = integrationTemplates;
  }

  public List<ClientApiTemplateXml> getClientApiTemplates() {
    return clientApiTemplates;
  }

  public void setClientApiTemplates(List<ClientApiTemplateXml> clientApiTemplates) {
    this.clientApiTemplates = clientApiTemplates;
  }

}
