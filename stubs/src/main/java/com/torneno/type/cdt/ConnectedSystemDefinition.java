// Stand-in for the platform: the ConnectedSystemDefinition data type (the object designer's form of
// a connected system) as a Java bean over its record type. Its TypedValue is the record: its
// fields' java forms in the order of FIELDS.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TalsatraTypeLong;

import javax.xml.namespace.QName;

public class ConnectedSystemDefinition {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "ConnectedSystemDefinition");
  private static final String[] FIELDS = {"id", "uuid", "name", "description", "integrationType", "sharedParameters",
      "logoChoice", "logoId", "version", "latestVersionNumber", "enableRtdShortcut", "rtdShortcutDisplayName"};
  private static final Type<?> TYPE = Type.registerRecordType(QNAME, FIELDS, new Type<?>[] {Type.INTEGER, Type.STRING,
      Type.STRING, Type.STRING, Type.STRING, Type.DICTIONARY, Type.STRING, Type.INTEGER, Type.INTEGER, Type.INTEGER,
      Type.BOOLEAN, Type.STRING});

  private final ExtendedDataTypeProvider datatypeProvider;
  private Long id;
  private String uuid;
  private String name;
  private String description;
  private String integrationType;
  private TypedValue sharedParameters;
  private String logoChoice;
  private Long logoId;
  private Integer version;
  private Integer latestVersionNumber;
  private Boolean enableRtdShortcut;
  private String rtdShortcutDisplayName;

  public ConnectedSystemDefinition(ExtendedDataTypeProvider datatypeProvider) {
    this.datatypeProvider = datatypeProvider;
  }

  /** From the record's TypedValue. */
  public ConnectedSystemDefinition(TypedValue tv, ExtendedDataTypeProvider datatypeProvider) {
    this(datatypeProvider);
    Object[] f = (Object[]) tv.getValue();
    id = f[0] == null ? null : ((Number) f[0]).longValue();
    uuid = (String) f[1];
    name = (String) f[2];
    description = (String) f[3];
    integrationType = (String) f[4];
    sharedParameters = f[5] == null ? null : new TypedValue(TalsatraTypeLong.DICTIONARY, f[5]);
    logoChoice = (String) f[6];
    logoId = f[7] == null ? null : ((Number) f[7]).longValue();
    version = f[8] == null ? null : ((Number) f[8]).intValue();
    latestVersionNumber = f[9] == null ? null : ((Number) f[9]).intValue();
    enableRtdShortcut = f[10] == null ? null : f[10] instanceof Boolean ? (Boolean) f[10] : ((Number) f[10]).intValue() != 0;
    rtdShortcutDisplayName = (String) f[11];
  }

  public TypedValue toTypedValue() {
    return new TypedValue(TYPE.getTypeId(), new Object[] {id, uuid, name, description, integrationType,
        sharedParameters == null ? null : sharedParameters.getValue(), logoChoice, logoId, version, latestVersionNumber,
        enableRtdShortcut, rtdShortcutDisplayName});
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getIntegrationType() {
    return integrationType;
  }

  public void setIntegrationType(String integrationType) {
    this.integrationType = integrationType;
  }

  public TypedValue getSharedParameters() {
    return sharedParameters;
  }

  public void setSharedParameters(TypedValue sharedParameters) {
    this.sharedParameters = sharedParameters;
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

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public Integer getLatestVersionNumber() {
    return latestVersionNumber;
  }

  public void setLatestVersionNumber(Integer latestVersionNumber) {
    this.latestVersionNumber = latestVersionNumber;
  }

  public Boolean isEnableRtdShortcut() {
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
