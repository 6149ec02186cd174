// Stand-in for the platform: the host's query model.
package com.torneno.common.query;

import java.util.List;

/**
 * Builds query conditions over plain Java values.
 */
public final class GenericQuery {
  private GenericQuery() {
  }

  public static final class GenericBuilder {
    private GenericBuilder() {
    }

    public static final class FilterOpLiteral {
      private FilterOpLiteral() {
      }

      public static <T> Filter<List<T>> in(String field, List<T> values) {
        return new Filter<>(field, FilterOperator.IN, values);
      }
    }
  }
}
