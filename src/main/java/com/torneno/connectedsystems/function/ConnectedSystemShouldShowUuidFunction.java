/*
 * Script function connectedsystems_shouldShowUuid, registered in the system domain, takes one
 * template id and returns a script boolean: true for ids with the DataSource plugin prefix or ids
 * that JdbcUtils reports as JDBC connected systems, false otherwise.
 */
package com.torneno.connectedsystems.function;

import com.torneno.connectedsystems.templateframework.templates.jdbc.JdbcUtils;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemShouldShowUuidFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_shouldShowUuid";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Declares one named parameter, matching the single argument eval accepts.
   */
  public String[] getKeywords() {
    return new String[] { "templateId" };
  }

  /**
   * Returns true for DataSource plugin templates and JDBC connected systems
   */
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {

    // Exactly one argument is accepted; the cast below requires a string or null value.
    check(value, 1, 1);
    String templateId = (String) value[0].getValue();
    // A null id short-circuits to false before startsWith can be called.
    if (templateId == null) {
      return Value.FALSE;
    }
    // Templates provided by the DataSource plugin
    if (templateId.startsWith("plugin.[DataSource].")) {
      return Value.TRUE;
    }
    // Show for all JDBC connected systems
    if (JdbcUtils.isJdbcConnectedSystem(templateId)) {
      return Value.TRUE;
    }

    return Value.FALSE;
  }
}
