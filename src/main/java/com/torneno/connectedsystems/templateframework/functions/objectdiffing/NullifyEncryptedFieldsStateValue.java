/*
 * Script function that returns its first argument with encrypted fields filtered out. It walks the
 * value with a freshly created value mapper, a FilterEncryptedVisitor and an empty Context, and
 * returns the mapper's result.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.FilterEncryptedVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class NullifyEncryptedFieldsStateValue extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "nullifyEncryptedFieldsStateValue";
  /**
   * Identifies the function under the SYS domain with the name above.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private final transient ValueMapperFactory valueMapperFactory;

  public NullifyEncryptedFieldsStateValue(ValueMapperFactory valueMapperFactory) {
    this.valueMapperFactory = valueMapperFactory;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context)
      throws ScriptException {
    Value configurationDescriptorUiForm = value[0];
    // The cast relies on the mapper returning a Value when given a Value.
    return (Value) valueMapperFactory
        .createValueMapper()
        .transform(
            configurationDescriptorUiForm, new FilterEncryptedVisitor(), new Context<Object>());
  }
}
