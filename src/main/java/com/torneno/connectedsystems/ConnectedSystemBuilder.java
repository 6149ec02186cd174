/*
 * Collects a connected system's shared parameters, name, uuid and integration type through chained
 * setters, each returning the same builder, and copies them onto a new ConnectedSystem in build.
 */
package com.torneno.connectedsystems;

import com.torneno.suiteapi.type.TypedValue;

public final class ConnectedSystemBuilder {
  private TypedValue sharedParameters;
  private String name;
  private String uuid;
  private String integrationType;

  public static ConnectedSystemBuilder builder() {
    return new ConnectedSystemBuilder();
  }

  public ConnectedSystemBuilder sharedParameters(TypedValue sharedParameters) {
    this.sharedParameters = sharedParameters;
    return this;
  }

  public ConnectedSystemBuilder name(String name) {
    this.name = name;
    return this;
  }

  public ConnectedSystemBuilder uuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public ConnectedSystemBuilder integrationType(String integrationType) {
    this.integrationType = integrationType;
    return this;
  }

  /**
   * Each call makes a fresh ConnectedSystem from the current field values, so one builder can
   * produce several; a field never set is passed on as null.
   */
  public ConnectedSystem build() {
    ConnectedSystem cs = new ConnectedSystem();
    cs.setSharedConfigParameters(sharedParameters);
    cs.setName(name);
    cs.setUuid(uuid);
    cs.setIntegrationType(integrationType);
    return cs;
  }
}
