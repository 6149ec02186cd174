// Stand-in for the platform: the host's query model.
package com.torneno.common.query;

/**
 * The comparison a filter makes between a field and its value.
 */
public enum FilterOperator {
  EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL,
  IN, NOT_IN, STARTS_WITH, NOT_STARTS_WITH, ENDS_WITH, NOT_ENDS_WITH, INCLUDES, NOT_INCLUDES,
  IS_NULL, NOT_NULL, BETWEEN
}
