/*
 * Builds the designer request diagnostic that shows an integration's state before it runs.
 * Everything goes into one insertion-ordered map: first the list of parameter names, then each
 * parameter's Variant value, then, for each statement, its JDBC-ready SQL followed by one entry
 * per bound value. Array parameters expand to one entry per element, in the same way
 * SqlIntegrationExecutor binds them, so the numbering matches the statement's positional bind
 * slots.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SqlIntegrationDiagnostics {

  private SqlIntegrationDiagnostics() {
  }

  public static final String STATEMENT_RESOURCE_KEY = "statement";

  public static final String EMPTY_STRING_REPRESENTATION = "<EMPTY STRING>";
  public static final String NULL_REPRESENTATION = "[null]";

  /**
   * If possible, provides an {@link IntegrationDesignerDiagnostic} representing the state of the integration
   * at the time before it was invoked.
   *
   * @param statements  The processed SQL statements.
   * @param parameters  The parameters supplied when executing the query.
   * @param localizer   A {@link JdbcLocalizer} used to retrieve localized resources from the resource bundle.
   * @return  an {@link IntegrationDesignerDiagnostic} representing the state of the integration at
   * the time before it was invoked.
   */
  public static IntegrationDesignerDiagnostic makeIntegrationDesignerDiagnostic(
          SqlIntegrationStatements statements,
          SqlIntegrationParameters parameters,
          JdbcLocalizer localizer) {
    // LinkedHashMap keeps entries in the order they are put, so statements appear in sequence,
    // each followed by its own parameters.
    final Map<String, Object> requestMap = new LinkedHashMap<>();
    // The names come from the object map's key set, so their order follows that map's iteration
    // order.
    requestMap.put(localizer.getPropertyLabel(JdbcConstants.PARAM_KEY), String.join(", ", parameters.getObjectMap().keySet()));
    requestMap.putAll(parameters.getValueMap());

    List<SqlIntegrationStatement> statementList = statements.getIntegrationStatements();
    for (int statementIdx = 0; statementIdx < statementList.size(); statementIdx++) {
      SqlIntegrationStatement integrationStatement = statementList.get(statementIdx);
      // Statement numbers are 1-based, matching the numbers the executor records in the phase
      // tracker.
      String statementDiagnosticKey = localizer.getDesignDiagnosticKey(STATEMENT_RESOURCE_KEY, statementIdx+1);
      String jdbcStatement = integrationStatement.getJdbcReadyStatement();
      requestMap.put(statementDiagnosticKey, jdbcStatement);
      requestMap.putAll(getParameterDiagnosticsForStatement(statementIdx, integrationStatement, parameters));
    }

    return IntegrationDesignerDiagnostic.builder()
            .addRequestDiagnostic(requestMap)
            .build();
  }

  private static Map<String, Object> getParameterDiagnosticsForStatement(
          int statementIdx,
          SqlIntegrationStatement sqlIntegrationStatement,
          SqlIntegrationParameters parameters) {
    final Map<String, Object> parametersInStatement = new LinkedHashMap<>();
    List<String> userParameterList = sqlIntegrationStatement.getAllPlaceholders();
    // Counts positional bind slots, not placeholders. For example, with placeholders [ids, name]
    // and ids = [7, 8] in statement 1, the keys are "1.1 {ids[1]}", "1.2 {ids[2]}" and "1.3
    // {name}".
    int jdbcParameterIdx = 0;
    for (String paramName : userParameterList) {
      Object paramObj = parameters.getObjectMap().get(paramName);
      // A null or non-array value takes exactly one slot.
      if (paramObj != null && paramObj.getClass().isArray()) {
        Object[] paramObjArr = (Object[]) paramObj;
        for (int innerParamIdx = 0; innerParamIdx < paramObjArr.length; innerParamIdx++) {
          String parameterDiagnosticKey = String.format("%d.%d {%s[%d]}", statementIdx + 1, jdbcParameterIdx + 1, paramName, innerParamIdx + 1);
          Object innerParamObj = paramObjArr[innerParamIdx];
          parametersInStatement.put(parameterDiagnosticKey, getParamDiagnosticValue(innerParamObj));
          jdbcParameterIdx++;
        }
      } else {
        String parameterDiagnosticKey = String.format("%d.%d {%s}", statementIdx + 1, jdbcParameterIdx + 1, paramName);
        parametersInStatement.put(parameterDiagnosticKey, getParamDiagnosticValue(paramObj));
        jdbcParameterIdx++;
      }
    }
    return parametersInStatement;
  }

  /**
   * A null value renders as "[null]" with no class name. An empty string renders as "<EMPTY
   * STRING> [java.lang.String]", and an Integer 5 renders as "5 [java.lang.Integer]".
   */
  private static String getParamDiagnosticValue(Object paramObject) {
    if (paramObject == null) {
      return NULL_REPRESENTATION;
    }
    String toStringRepresentation = "".equals(paramObject) ? EMPTY_STRING_REPRESENTATION : paramObject.toString();
    return String.format("%s [%s]", toStringRepresentation, paramObject.getClass().getName());
  }
}
