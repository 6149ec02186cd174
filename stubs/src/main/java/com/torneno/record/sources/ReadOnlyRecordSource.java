// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Where a synced record type reads its data: the source kind, the source table's URN, the
 * record id field, the fields and the source filter expression.
 */
public class ReadOnlyRecordSource {
  private final RecordSourceType sourceType;
  private final String sourceUuid;
  private final String recordIdSourceFieldName;
  private final List<ReadOnlyRecordSourceField> sourceFields;
  private final String sourceFilterExpr;
  private final Map<String, Object> expressionTransformationState;

  public ReadOnlyRecordSource(RecordSourceType sourceType, String sourceUuid, String recordIdSourceFieldName,
      List<ReadOnlyRecordSourceField> sourceFields, String sourceFilterExpr, Map<String, Object> expressionTransformationState) {
    this.sourceType = sourceType;
    this.sourceUuid = sourceUuid;
    this.recordIdSourceFieldName = recordIdSourceFieldName;
    this.sourceFields = List.copyOf(sourceFields);
    this.sourceFilterExpr = sourceFilterExpr;
    this.expressionTransformationState = expressionTransformationState;
  }

  public RecordSourceType getSourceType() {
    return sourceType;
  }

  public String getSourceUuid() {
    return sourceUuid;
  }

  public String getRecordIdSourceFieldName() {
    return recordIdSourceFieldName;
  }

  public List<ReadOnlyRecordSourceField> getSourceFieldsReadOnly() {
    return sourceFields;
  }

  public ImmutableList<String> getSourceFieldNamesReadOnly() {
    return sourceFields.stream().map(ReadOnlyRecordSourceField::getSourceFieldName).collect(ImmutableList.toImmutableList());
  }

  public String getSourceFilterExpr() {
    return sourceFilterExpr;
  }

  public Map<String, Object> getExpressionTransformationState() {
    return expressionTransformationState;
  }
}
