// Stand-in for the platform: the host's query model.
package com.torneno.common.query;

/**
 * One condition on a field: the field, the operator and the value compared with (a list for IN
 * and BETWEEN, none for the null tests).
 */
public class Filter<T> implements Criteria {
  private final String field;
  private final FilterOperator operator;
  private final T value;

  public Filter(String field, FilterOperator operator, T value) {
    this.field = field;
    this.operator = operator;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public T getValue() {
    return value;
  }
}
