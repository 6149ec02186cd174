// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources.schema;

import java.util.List;

/**
 * A field of a source table, with the platform types it may be stored as.
 */
public class SourceField {
  private final String name;
  private final String sourceType;
  private final boolean primaryKey;
  private final boolean unique;
  private final List<Long> interchangeableTypeIds;
  private final Long recommendedTypeId;

  public SourceField(String name, String sourceType, boolean primaryKey, boolean unique, List<Long> interchangeableTypeIds,
      Long recommendedTypeId) {
    this.name = name;
    this.sourceType = sourceType;
    this.primaryKey = primaryKey;
    this.unique = unique;
    this.interchangeableTypeIds = interchangeableTypeIds;
    this.recommendedTypeId = recommendedTypeId;
  }

  public String getName() {
    return name;
  }

  public String getSourceType() {
    return sourceType;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public boolean isUnique() {
    return unique;
  }

  public List<Long> getInterchangeableTypeIds() {
    return interchangeableTypeIds;
  }

  public Long getRecommendedTypeId() {
    return recommendedTypeId;
  }
}
