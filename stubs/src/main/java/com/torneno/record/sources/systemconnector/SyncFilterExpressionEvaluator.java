// Stand-in for the platform: the host's record replication service. The platform evaluates a
// record type's source filter with its expression engine; this stand-in reads the plain form
// field operator value [AND field operator value ...], with the operators = != < <= > >=, values
// in single or double quotes, numbers, true, false and null.
package com.torneno.record.sources.systemconnector;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncFilterExpressionEvaluator {
  private static final Pattern CLAUSE = Pattern.compile(
      "\\s*(\\w+)\\s*(!=|<=|>=|=|<|>)\\s*('([^']*)'|\"([^\"]*)\"|[-\\w.]+)\\s*(?:(?i:AND)\\s+|$)");

  /** The filter's conditions ANDed, or empty for a blank filter. */
  public Optional<LogicalExpression<?>> evaluateSourceFilter(Expression expression) {
    String text = expression == null ? null : expression.getText();
    if (text == null || text.isBlank()) {
      return Optional.empty();
    }
    List<Criteria> filters = new ArrayList<>();
    Matcher matcher = CLAUSE.matcher(text);
    int end = 0;
    while (end < text.length() && matcher.find(end) && matcher.start() == end) {
      filters.add(filter(matcher));
      end = matcher.end();
    }
    if (end != text.length()) {
      throw new IllegalArgumentException("Cannot evaluate the source filter at: " + text.substring(end));
    }
    return Optional.of(new LogicalExpression<>(LogicalExpression.LogicalOperator.AND, filters));
  }

  private static Filter<?> filter(Matcher clause) {
    String field = clause.group(1);
    String operator = clause.group(2);
    Object value = clause.group(4) != null ? clause.group(4) : clause.group(5) != null ? clause.group(5) : literal(clause.group(3));
    if (value == null) {
      switch (operator) {
        case "=": return new Filter<>(field, FilterOperator.IS_NULL, null);
        case "!=": return new Filter<>(field, FilterOperator.NOT_NULL, null);
        default: throw new IllegalArgumentException("Cannot compare " + field + " with null by " + operator);
      }
    }
    switch (operator) {
      case "=": return new Filter<>(field, FilterOperator.EQUALS, value);
      case "!=": return new Filter<>(field, FilterOperator.NOT_EQUALS, value);
      case "<": return new Filter<>(field, FilterOperator.LESS_THAN, value);
      case "<=": return new Filter<>(field, FilterOperator.LESS_THAN_OR_EQUAL, value);
      case ">": return new Filter<>(field, FilterOperator.GREATER_THAN, value);
      default: return new Filter<>(field, FilterOperator.GREATER_THAN_OR_EQUAL, value);
    }
  }

  private static Object literal(String token) {
    if ("null".equalsIgnoreCase(token)) {
      return null;
    }
    if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
      return Boolean.valueOf(token);
    }
    if (token.matches("-?\\d+")) {
      return Integer.valueOf(token);
    }
    if (token.matches("-?\\d*\\.\\d+")) {
      return Double.valueOf(token);
    }
    throw new IllegalArgumentException("Cannot read the value " + token);
  }
}
