/*
 * Fluent builder for ConnectedSystemDefinition objects: setters store values and return the same
 * builder, and build copies them into a new definition bound to the datatype provider given to the
 * factory method. The provider is fixed at construction, so the private constructor forces callers
 * through builder(provider).
 */
package com.torneno.connectedsystems;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.ConnectedSystemDefinition;

public final class ConnectedSystemDefinitionBuilder {
  private final ExtendedDataTypeProvider datatypeProvider;
  private TypedValue sharedParameters;
  private String name;
  private String uuid;
  private String integrationType;
  /**
   * Stays false unless enableRtdShortcut is called, and build passes that false through.
   */
  private boolean enableRtdShortcut;
  private String rtdShortcutDisplayName;

  private ConnectedSystemDefinitionBuilder(ExtendedDataTypeProvider datatypeProvider) {
    this.datatypeProvider = datatypeProvider;
  }

  public static ConnectedSystemDefinitionBuilder builder(ExtendedDataTypeProvider datatypeProvider) {
    return new ConnectedSystemDefinitionBuilder(datatypeProvider);
  }

  public ConnectedSystemDefinitionBuilder sharedParameters(TypedValue sharedParameters) {
    this.sharedParameters = sharedParameters;
    return this;
  }

  /**
   * This overload converts the core dictionary to a TypedValue of the dictionary type; it writes
   * the same field as the TypedValue overload, so whichever is called last wins.
   */
  public ConnectedSystemDefinitionBuilder sharedParameters(Dictionary sharedParameters) {
    this.sharedParameters = API.coreToTypedValue(TalsatraTypeLong.DICTIONARY, sharedParameters);
    return this;
  }

  public ConnectedSystemDefinitionBuilder name(String name) {
    this.name = name;
    return this;
  }

  public ConnectedSystemDefinitionBuilder uuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public ConnectedSystemDefinitionBuilder integrationType(String integrationType) {
    this.integrationType = integrationType;
    return this;
  }

  public ConnectedSystemDefinitionBuilder enableRtdShortcut(boolean enable) {
    this.enableRtdShortcut = enable;
    return this;
  }

  public ConnectedSystemDefinitionBuilder rtdShortcutDisplayName(String rtdShortcutDisplayName) {
    this.rtdShortcutDisplayName = rtdShortcutDisplayName;
    return this;
  }

  /**
   * Each call creates a new definition from the current fields; fields never set are passed as
   * null.
   */
  public ConnectedSystemDefinition build() {
    ConnectedSystemDefinition definition = new ConnectedSystemDefinition(datatypeProvider);
    definition.setSharedParameters(sharedParameters);
    definition.setName(name);
    definition.setUuid(uuid);
    definition.setIntegrationType(integrationType);
    definition.setEnableRtdShortcut(enableRtdShortcut);
    definition.setRtdShortcutDisplayName(rtdShortcutDisplayName);
    return definition;
  }
}
