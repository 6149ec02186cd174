package com.torneno.connectedsystems.templateframework.types.support;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Stored as plain text, the same Talsatra type as other text. Only the paragraph UI field differs.
 */
public class ParagraphTypeSupport implements TypeSupport {
  /*
      Paragraph Type support provides the paragraph ui field for text values.
   */

  private static final Value<Id> UIFIELD_RULE = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "connectedsystems_uiField_paragraph"));

  @Override
  public SystemType getSystemType() {
    return SystemType.PARAGRAPH;
  }

  @Override
  public Value toTalsatraValue(Object stateValue) {
    // The state value must be a String, or a ClassCastException is thrown.
    return Type.STRING.valueOf((String) stateValue);
  }

  @Override
  public Type getTalsatraType() {
    return Type.STRING;
  }

  @Override
  public PropertyDescriptorBuilder getPropertyDescriptorBuilder() {
    return ParagraphPropertyDescriptor.builder();
  }

  @Override
  public Value<Id> getUiField() {
    return UIFIELD_RULE;
  }

  @Override
  public String getDefaultExpression() {
    // No default expression is generated for paragraphs.
    return "";
  }
}
