/*
 * Adapts the Talsatra value system type, whose values are held as plain strings: any state object
 * is turned into text with toString, the Talsatra type reported is STRING, and the UI field is the
 * expression editor.
 */
package com.torneno.connectedsystems.templateframework.types.support;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TalsatraValuePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Talsatra value parameters are stored as text and edited with the expression editor UI field.
 */
public class TalsatraValueTypeSupport implements TypeSupport {

  /*
      Class enables the TalsatraValueParameter to produce an expression editor ui field.
   */

  private static final Value<Id> UIFIELD_RULE = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "connectedsystems_uiField_expressionEditor"));

  @Override
  public SystemType getSystemType() {
    return SystemType.TALSATRA_VALUE;
  }

  @Override
  public Value toTalsatraValue(Object stateValue) {
    // toString accepts any object, so the number 42 becomes "42", but null state throws
    // NullPointerException here.
    return Type.STRING.valueOf(stateValue.toString());
  }

  @Override
  public Type getTalsatraType() {
    return Type.STRING;
  }

  @Override
  public PropertyDescriptorBuilder getPropertyDescriptorBuilder() {
    return TalsatraValuePropertyDescriptor.builder();
  }

  @Override
  public Value<Id> getUiField() {
    return UIFIELD_RULE;
  }

  @Override
  public String getDefaultExpression() {
    // The default expression is empty, unlike the sample call returned by the document and folder
    // supports.
    return "";
  }
}
