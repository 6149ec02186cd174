// Stand-in for the platform: the host's query model: conditions over public-API values.
package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;

public final class TypedValueQuery {
  private TypedValueQuery() {
  }

  public static final class TypedValueBuilder {
    private TypedValueBuilder() {
    }

    public static final class FilterOpLiteral {
      private FilterOpLiteral() {
      }

      public static Filter<TypedValue> eq(String field, TypedValue value) {
        return new Filter<>(field, FilterOperator.EQUALS, value);
      }

      public static Filter<TypedValue> startsWith(String field, TypedValue value) {
        return new Filter<>(field, FilterOperator.STARTS_WITH, value);
      }
    }

    public static final class LogicalOp {
      private LogicalOp() {
      }

      public static LogicalExpression<Criteria> and(Criteria... conditions) {
        return new LogicalExpression<>(LogicalExpression.LogicalOperator.AND, Arrays.asList(conditions));
      }
    }
  }
}
