/*
 * Holds a connected system's content-store record on top of Content: plain getters and setters
 * over nullable fields, a constructor for the shared parameters and logo, and a copy constructor
 * that carries over these fields and the Content fields read through getters.
 */
package com.torneno.connectedsystems;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;

/**
 * A connected system as the content store keeps it: its shared configuration parameters, its
 * integration type (template id), logo and version information.
 */
public class ConnectedSystem extends Content {

  private TypedValue sharedConfigParameters;
  private String integrationType;
  private String logoChoice;
  private Long logoId;
  private Integer versionId;
  private Integer latestVersionId;
  private Long numberOfVersions;
  /**
   * Boxed types let each of these fields stay null when unset; unboxing a null getter result, such
   * as getEnableRtdShortcut into a boolean, throws NullPointerException.
   */
  private Boolean enableRtdShortcut;
  private String rtdShortcutDisplayName;

  /**
   * Leaves every field of this class null, to be filled through the setters.
   */
  public ConnectedSystem() {
  }

  /**
   * Sets only these three fields; integration type, versions and the shortcut settings stay null.
   */
  public ConnectedSystem(TypedValue sharedConfigParameters, String logoChoice, Long logoId) {
    this.sharedConfigParameters = sharedConfigParameters;
    this.logoChoice = logoChoice;
    this.logoId = logoId;
  }

  /** A copy with the same fields; the shared parameters are shared, as they are replaced, not changed. */
  public ConnectedSystem(ConnectedSystem other) {
    // Starts from the three-argument constructor, then copies the inherited fields through
    // Content's setters, then the rest of this class's fields directly.
    this(other.sharedConfigParameters, other.logoChoice, other.logoId);
    setId(other.getId());
    setUuid(other.getUuid());
    setName(other.getName());
    setDescription(other.getDescription());
    setParent(other.getParent());
    setState(other.getState());
    // Private fields of another instance of the same class are readable here, so these need no
    // getters.
    integrationType = other.integrationType;
    versionId = other.versionId;
    latestVersionId = other.latestVersionId;
    numberOfVersions = other.numberOfVersions;
    enableRtdShortcut = other.enableRtdShortcut;
    rtdShortcutDisplayName = other.rtdShortcutDisplayName;
  }

  public TypedValue getSharedConfigParameters() {
    return sharedConfigParameters;
  }

  public void setSharedConfigParameters(TypedValue sharedConfigParameters) {
    this.sharedConfigParameters = sharedConfigParameters;
  }

  public String getIntegrationType() {
    return integrationType;
  }

  public void setIntegrationType(String integrationType) {
    this.integrationType = integrationType;
  }

  public String getLogoChoice() {
    return logoChoice;
  }

  public void setLogoChoice(String logoChoice) {
    this.logoChoice = logoChoice;
  }

  public Long getLogoId() {
    return logoId;
  }

  public void setLogoId(Long logoId) {
    this.logoId = logoId;
  }

  public Integer getVersionId() {
    return versionId;
  }

  public void setVersionId(Integer versionId) {
    this.versionId = versionId;
  }

  public Integer getLatestVersionId() {
    return latestVersionId;
  }

  public void setLatestVersionId(Integer latestVersionId) {
    this.latestVersionId = latestVersionId;
  }

  public Long getNumberOfVersions() {
    return numberOfVersions;
  }

  public void setNumberOfVersions(Long numberOfVersions) {
    this.numberOfVersions = numberOfVersions;
  }

  public Boolean getEnableRtdShortcut() {
    return enableRtdShortcut;
  }

  public void setEnableRtdShortcut(Boolean enableRtdShortcut) {
    this.enableRtdShortcut = enableRtdShortcut;
  }

  public String getRtdShortcutDisplayName() {
    return rtdShortcutDisplayName;
  }

  public void setRtdShortcutDisplayName(String rtdShortcutDisplayName) {
    this.rtdShortcutDisplayName = rtdShortcutDisplayName;
  }
}
