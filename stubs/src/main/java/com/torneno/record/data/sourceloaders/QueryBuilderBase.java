// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.sourceloaders;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.record.data.query.PagingCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes query conditions into a source's query language. Subclasses say how each operator is
 * written; this class walks the conditions and joins them.
 */
public abstract class QueryBuilderBase {
  protected StringBuilder queryStringBuilder;

  /** Writes the conditions, joined by their AND/OR; nested expressions go in parentheses. */
  protected void buildCriteria(LogicalExpression<?> logicalExpression) {
    String joiner = " " + logicalExpression.getOperator().name() + " ";
    boolean first = true;
    for (Criteria condition : logicalExpression.getConditions()) {
      if (!first) {
        queryStringBuilder.append(joiner);
      }
      first = false;
      if (condition instanceof LogicalExpression) {
        queryStringBuilder.append("(");
        buildCriteria((LogicalExpression<?>) condition);
        queryStringBuilder.append(")");
      } else {
        buildFilter((Filter<?>) condition);
      }
    }
  }

  private void buildFilter(Filter<?> filter) {
    FilterOperator operator = filter.getOperator();
    switch (operator) {
      case EQUALS: buildSimpleComparisionOperator(filter, "="); break;
      case NOT_EQUALS: buildSimpleComparisionOperator(filter, getNotEqualsOperator()); break;
      case GREATER_THAN: buildSimpleComparisionOperator(filter, ">"); break;
      case GREATER_THAN_OR_EQUAL: buildSimpleComparisionOperator(filter, ">="); break;
      case LESS_THAN: buildSimpleComparisionOperator(filter, "<"); break;
      case LESS_THAN_OR_EQUAL: buildSimpleComparisionOperator(filter, "<="); break;
      case IN: buildInOperator(filter, false); break;
      case NOT_IN: buildInOperator(filter, true); break;
      case STARTS_WITH: buildLikeOperator(filter, false, true, false); break;
      case NOT_STARTS_WITH: buildLikeOperator(filter, true, true, false); break;
      case ENDS_WITH: buildLikeOperator(filter, false, false, true); break;
      case NOT_ENDS_WITH: buildLikeOperator(filter, true, false, true); break;
      case INCLUDES: buildLikeOperator(filter, false, true, true); break;
      case NOT_INCLUDES: buildLikeOperator(filter, true, true, true); break;
      case IS_NULL: buildIsNullOperator(filter); break;
      case NOT_NULL: buildIsNotNullOperator(filter); break;
      case BETWEEN: buildBetweenOperator(filter); break;
      default: throw new IllegalArgumentException("Unsupported filter operator " + operator);
    }
  }

  /**
   * Adds "sort field after (or, descending, before) the last value seen" to the conditions; with
   * no sort or no last value the conditions stay as they are.
   */
  protected LogicalExpression<?> addLastSeenSortValueToLogicalExpression(LogicalExpression<?> logicalExpression,
      PagingCursor.SingleFieldSort sort, Object lastSeenSortValue) {
    if (sort == null || lastSeenSortValue == null) {
      return logicalExpression;
    }
    FilterOperator operator = sort.isAscending() ? FilterOperator.GREATER_THAN : FilterOperator.LESS_THAN;
    return buildAndLogicalExpr(logicalExpression, new Filter<>(sort.getFieldName(), operator, lastSeenSortValue));
  }

  /** The conditions AND the filter; the filter alone when there are no conditions. */
  protected LogicalExpression<?> buildAndLogicalExpr(LogicalExpression<?> logicalExpression, Filter<?> filter) {
    List<Criteria> conditions = new ArrayList<>();
    if (logicalExpression != null) {
      conditions.add(logicalExpression.getOperator() == LogicalExpression.LogicalOperator.AND
          && logicalExpression.getConditions().size() == 1
          ? logicalExpression.getConditions().get(0) : logicalExpression);
    }
    conditions.add(filter);
    return new LogicalExpression<>(LogicalExpression.LogicalOperator.AND, conditions);
  }

  protected abstract String getNotEqualsOperator();

  protected abstract void buildSimpleComparisionOperator(Filter<?> filter, String operator);

  protected abstract void buildBetweenOperator(Filter<?> filter);

  protected abstract void buildInOperator(Filter<?> filter, boolean not);

  protected abstract void buildIsNullOperator(Filter<?> filter);

  protected abstract void buildIsNotNullOperator(Filter<?> filter);

  protected abstract void buildLikeOperator(Filter<?> filter, boolean not, boolean startsWith, boolean endsWith);
}
