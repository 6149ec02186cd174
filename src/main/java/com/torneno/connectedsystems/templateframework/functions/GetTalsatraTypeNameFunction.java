/*
 * Expression function that returns the localized display name of a property descriptor's type.
 * eval takes one UI-form property descriptor Value and converts it to the SDK's Java
 * PropertyDescriptor. It then asks the type service for that type's name in the locale of the
 * calling script context and returns the name as a STRING Value.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetTalsatraTypeNameFunction extends PublicFunction {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_getDisplayNameOfCstfType_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient Convert convert;
  private final transient CstfTypeService cstfTypeService;

  public GetTalsatraTypeNameFunction(Convert convert, CstfTypeService cstfTypeService) {
    this.convert = convert;
    this.cstfTypeService = cstfTypeService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    check(value, 1, 1);
    // Exactly one argument is accepted, and it is expected in UI form, which the converter below
    // requires.
    Value propertyDescriptorValue = value[0];

    // The type service works on Java SDK descriptors, so the UI-form Value is converted first.
    PropertyDescriptor propertyDescriptor = convert
      .fromUIForm()
      .toJavaConfigurationForm()
      .convertPropertyDescriptor(propertyDescriptorValue);

    String talsatraType = getTalsatraType(propertyDescriptor, context);
    return Type.STRING.valueOf(talsatraType);
  }

  private String getTalsatraType(PropertyDescriptor propertyDescriptor, TalsatraScriptContext context) {
    // The name is localized using the caller's script context locale, so the same descriptor can
    // yield different text per user.
    return cstfTypeService.getLocalizedTypeName(propertyDescriptor, context.getLocale());
  }
}
