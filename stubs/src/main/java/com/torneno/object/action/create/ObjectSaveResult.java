// Stand-in for the platform: what saving a design object gives back (its id, uuid and version).
package com.torneno.object.action.create;

public class ObjectSaveResult {
  private final Long id;
  private final String uuid;
  private final Integer version;

  public ObjectSaveResult(Long id, String uuid, Integer version) {
    this.id = id;
    this.uuid = uuid;
    this.version = version;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public Integer getVersion() {
    return version;
  }
}
