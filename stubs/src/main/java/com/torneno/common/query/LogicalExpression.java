// Stand-in for the platform: the host's query model.
package com.torneno.common.query;

import java.util.List;

/**
 * Joins conditions with AND or OR.
 */
public class LogicalExpression<T extends Criteria> implements Criteria {
  public enum LogicalOperator { AND, OR }

  private final LogicalOperator operator;
  private final List<T> conditions;

  public LogicalExpression(LogicalOperator operator, List<T> conditions) {
    this.operator = operator;
    this.conditions = List.copyOf(conditions);
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public List<T> getConditions() {
    return conditions;
  }
}
