package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions.UnspecifiedParametersException;
import com.torneno.core.API;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class SqlIntegrationParameters {

  private final Map<String, Object> objectMap;
  private final Map<String, Variant> valueMap;

  private SqlIntegrationParameters(Map<String, Object> objectMap, Map<String, Variant> valueMap) {
    this.objectMap = objectMap;
    this.valueMap = valueMap;
  }

  /**
   * Parses a {@link SimpleConfiguration} to extract the parameters provided by the user when executing the
   * integration and return a parameter map ready for use in JDBC.
   *
   * @param configuration The {@link SimpleConfiguration} containing the configuration variables.
   * @return  a {@link SqlIntegrationParameters} object containing the parameters and their values
   * @throws UnspecifiedParametersException if one or more parameters are unspecified
   */
  public static SqlIntegrationParameters from(final SimpleConfiguration configuration)
          throws
          UnspecifiedParametersException {
    // Unchecked cast. Each value is expected to be a PropertyState holding a JSON string.
    Map<String, PropertyState> propertyStates = (Map) configuration.getValue(JdbcConstants.PARAM_KEY);

    // Collectors.toMap rejects null values, so every state must yield a Variant.
    Map<String, Variant> valueMap = propertyStates.entrySet().stream()
            .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> getParameterValueFromPropertyState(entry.getValue())
            ));

    // A value still of type EXPRESSION is treated as unspecified. All such names are collected, so
    // one exception reports them all.
    Set<String> unspecifiedParameters = valueMap.entrySet().stream()
            .filter(entry -> entry.getValue().getType().equals(
                    Type.EXPRESSION))
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());

    if (!unspecifiedParameters.isEmpty()) {
      throw new UnspecifiedParametersException(unspecifiedParameters);
    }

    // Uses a HashMap collector instead of toMap because extracted values can be null, which toMap
    // rejects.
    Map<String, Object> objectMap = valueMap.entrySet().stream()
            .collect(
                    HashMap::new,
                    (map, entry) -> map.put(entry.getKey(), extractObject(entry.getValue())),
                    HashMap::putAll
            );

    return new SqlIntegrationParameters(objectMap, valueMap);
  }

  private static Variant getParameterValueFromPropertyState(final PropertyState propertyState) {
    final String json = (String) propertyState.getValue();
    // The JSON parses to an outer Variant whose value is itself the parameter's Variant, hence the
    // second unwrap.
    final Variant paramValAsVariant = (Variant) Type.VARIANT.fromJson(json);
    return (Variant) paramValAsVariant.getValue();
  }

  private static Object extractObject(Value<?> value) {
    // A list becomes an Object[] of plain values, and the executor binds each element to its own
    // JDBC position.
    if (value.getValue() instanceof Value[]) {
      return Arrays.stream((Value<?>[]) value.getValue())
              .map(innerValue -> API.valueToTypedValue(innerValue).getValue())
              .toArray();
    } else {
      return API.valueToTypedValue(value).getValue();
    }
  }

  /**
   * Map of parameters and their plain object values.
   */
  public Map<String, Object> getObjectMap() {
    // Returns the held map itself, not a copy.
    return objectMap;
  }

  /**
   * Map of parameters and their {@link Variant} values
   */
  public Map<String, Variant> getValueMap() {
    return valueMap;
  }
}
