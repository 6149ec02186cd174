/*
 * Evaluates an expression function that takes a configuration descriptor in UI form plus a local
 * type name, and returns that type's default state in UI form. The descriptor is converted to its
 * Java configuration form, and the type name is parsed and looked up among the descriptor's local
 * types. A NonTokenizingStateGenerator built from all of those types then produces the default
 * PropertyState, which is converted back to UI form.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * An expression function that creates LocalTypeData using the StateGenerator. This can be used to
 * generate default LocalTypeData for a defined local type.
 */
public class CreateInitialStateForLocalTypeFunction extends PublicFunction {
  private static final String FN_NAME = "connectedsystems_createInitialStateForLocalType_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Positions in the argument array: the descriptor comes first and the type name second.
   */
  public static final int CONFIGURATION_DESCRIPTOR_UIFORM_INDEX = 0;
  public static final int TYPE_NAME_INDEX = 1;

  private final transient Convert convert;

  public CreateInitialStateForLocalTypeFunction(Convert convert) {
    this.convert = convert;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // Both bounds are two, so the fixed index reads below assume exactly two arguments.
    check(value, 2, 2);
    Value configurationDescriptorInUIForm = value[CONFIGURATION_DESCRIPTOR_UIFORM_INDEX];
    ConfigurationDescriptor configurationDescriptor = convert.fromUIForm().toJavaConfigurationForm()
      .convertConfigurationDescriptor(configurationDescriptorInUIForm);
    Map<String, LocalTypeDescriptor> types = configurationDescriptor.getTypes();
    // The second argument's runtime value is cast to String without a check, so a non-string
    // argument fails here with a ClassCastException.
    String typeString = (String) value[TYPE_NAME_INDEX].getRuntimeValue().getValue();
    TypeReference typeReference = TypeReference.parse(typeString);
    // Java checks this only when assertions are enabled. Otherwise a non-local reference goes on
    // to the lookup by its unqualified name and fails there if no local type has that name.
    assert typeReference.isLocalType();
    String typeName = typeReference.getUnqualifiedTypeName();
    LocalTypeDescriptor localTypeDescriptor = types.get(typeName);
    if (localTypeDescriptor == null) {
      throw new IllegalArgumentException(typeName + " is not a valid local type");
    }
    // The generator receives every local type in the descriptor, not only the one whose state is
    // generated.
    StateGenerator stateGenerator = new NonTokenizingStateGenerator(types.values());
    PropertyState propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
    return convert.fromJavaConfigurationForm().toUIForm().convertPropertyState(propertyState);
  }
}
