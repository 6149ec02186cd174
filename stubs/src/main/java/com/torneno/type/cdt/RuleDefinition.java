// Stand-in for the platform: the RuleDefinition data type (the rule an integration is saved as).
package com.torneno.type.cdt;

public class RuleDefinition {
  private String uuid;
  private String name;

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
}
