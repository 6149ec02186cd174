package com.torneno.connectedsystems.templateframework.osgi.multiauth.xml;

import java.util.List;

/**
 * Holds the data of a connected system defined in plugin XML: its key, whether it is validated on
 * import, and its major versions.
 */
public class ConnectedSystemXml {

  private String key;
  private boolean validateOnImport;
  private List<ConnectedSystemVersionXml> connectedSystemVersions;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public boolean getValidateOnImport() {
    return validateOnImport;
  }

  public void setValidateOnImport(boolean validateOnImport) {
    this.validateOnImport = validateOnImport;
  }

  public List<ConnectedSystemVersionXml> getConnectedSystemVersions() {
    return connectedSystemVersions;
  }

  public void setConnectedSystemVersions(List<ConnectedSystemVersionXml> connectedSystemVersions) {
    this.connectedSystemVersions = connectedSystemVersions;
  }
}
