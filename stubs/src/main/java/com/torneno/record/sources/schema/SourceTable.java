// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources.schema;

/**
 * A table a source offers: its name and label.
 */
public class SourceTable {
  private final String name;
  private final String label;

  public SourceTable(String name, String label) {
    this.name = name;
    this.label = label;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }
}
