/*
 * Answers whether connected system creation is enabled, optionally for a specific template. With
 * no argument it returns the data source feature toggle itself. With one template ID, templates
 * outside the data source prefix are always allowed, and data source templates follow the toggle.
 * The toggles object supplied at construction is the only state.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsDataSourceConnectedSystemCreationEnabled extends PublicFunction {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_isDataSourceCreationEnabled";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Template IDs that start with this exact text count as data source templates.
   */
  private static final String DATA_SOURCE_PREFIX = "plugin.[DataSource].";

  private final transient ConnectedSystemFeatureToggles featureToggles;


  public IsDataSourceConnectedSystemCreationEnabled(ConnectedSystemFeatureToggles featureToggles) {
    this.featureToggles = featureToggles;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    // Zero or one argument is accepted, so value.length is 0 or 1 below.
    check(value, 0, 1);

    if (value.length == 0) {
      return Type.getBooleanValue(featureToggles.isDataSourceConnectedSystemCreationEnabled());
    } else {
      // only data source templates depend on the feature toggle
      String templateId = (String) value[0].getRuntimeValue().getValue();
      // Short-circuits, so a non data source ID gives true without reading the toggle. An ID
      // starting with "plugin.[DataSource]." gives true only when the toggle is on and false when
      // it is off.
      boolean dataSourceCreationEnabled = !templateId.startsWith(DATA_SOURCE_PREFIX) || this.featureToggles.isDataSourceConnectedSystemCreationEnabled();
      return Type.getBooleanValue(dataSourceCreationEnabled);
    }
  }
}
