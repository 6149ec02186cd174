// Stand-in for the platform: the object query service. The objects it knows are the connected
// systems of the connected-system store, each at its current version (versionNumber is
// VERSION_CURRENT), none of them a system rule.
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.data.Dictionary;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.selector.Select;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TalsatraObjectService {
  private final ConnectedSystemService connectedSystemService;

  public TalsatraObjectService(ConnectedSystemService connectedSystemService) {
    this.connectedSystemService = connectedSystemService;
  }

  public TalsatraObjectSelection select(Criteria criteria, Select select) {
    return new TalsatraObjectSelection(this, criteria, select);
  }

  /** The selected objects that meet the criteria, each as the uuid and the asked properties. */
  Dictionary[] query(Criteria criteria, Select select, int startIndex, int batchSize, ObjectPropertyName... properties) {
    List<Map<String, Object>> rows = new ArrayList<>();
    Content[] connectedSystems;
    try {
      connectedSystems = connectedSystemService.getAllChildren(ContentConstants.KNOWLEDGE_ROOT, null, 0);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    for (Content content : connectedSystems) {
      Map<String, Object> row = properties((ConnectedSystem) content);
      if (select.selects(row) && meets(criteria, row)) {
        rows.add(row);
      }
    }
    List<String> keys = new ArrayList<>(List.of(ObjectPropertyName.UUID.getParameterName()));
    Arrays.stream(properties).map(ObjectPropertyName::getParameterName).filter(k -> !keys.contains(k)).forEach(keys::add);
    return rows.stream().skip(startIndex).limit(batchSize)
        .map(row -> new Dictionary(keys.toArray(new String[0]), keys.stream().map(row::get).toArray())).toArray(Dictionary[]::new);
  }

  private static Map<String, Object> properties(ConnectedSystem cs) {
    Map<String, Object> row = new LinkedHashMap<>();
    row.put(ObjectPropertyName.UUID.getParameterName(), cs.getUuid());
    row.put(ObjectPropertyName.NAME.getParameterName(), cs.getName());
    row.put(ObjectPropertyName.TYPE.getParameterName(), TalsatraTypeLong.CONNECTED_SYSTEM);
    row.put(ObjectPropertyName.VERSION_NUMBER.getParameterName(), ContentConstants.VERSION_CURRENT);
    row.put(ObjectPropertyName.INTEGRATION_TYPE.getParameterName(), cs.getIntegrationType());
    row.put(ObjectPropertyName.IS_CURRENT_VERSION.getParameterName(), Boolean.TRUE);
    row.put(ObjectPropertyName.IS_SYSTEM_RULE.getParameterName(), Boolean.FALSE);
    return row;
  }

  private static boolean meets(Criteria criteria, Map<String, Object> row) {
    if (criteria == null) {
      return true;
    }
    if (criteria instanceof LogicalExpression) {
      LogicalExpression<?> expression = (LogicalExpression<?>) criteria;
      List<Boolean> results = expression.getConditions().stream().map(c -> meets(c, row)).collect(Collectors.toList());
      return expression.getOperator() == LogicalExpression.LogicalOperator.AND ? !results.contains(false) : results.contains(true);
    }
    Filter<?> filter = (Filter<?>) criteria;
    Object actual = comparable(row.get(filter.getField()));
    Object expected = comparable(filter.getValue() instanceof TypedValue ? ((TypedValue) filter.getValue()).getValue() : filter.getValue());
    switch (filter.getOperator()) {
      case EQUALS:
        return Objects.equals(actual, expected);
      case NOT_EQUALS:
        return !Objects.equals(actual, expected);
      case STARTS_WITH:
        return actual != null && expected != null && actual.toString().startsWith(expected.toString());
      default:
        throw new UnsupportedOperationException("The object query stand-in has no " + filter.getOperator());
    }
  }

  /** Booleans compare as 1/0 and numbers by their long value, as the platform stores them. */
  private static Object comparable(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value ? 1L : 0L;
    }
    return value instanceof Number ? (Object) ((Number) value).longValue() : value;
  }
}
