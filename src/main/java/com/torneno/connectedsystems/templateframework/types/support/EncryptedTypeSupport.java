/*
 * Adapts the encrypted system type by wrapping state strings as encrypted text and reporting
 * ENCRYPTED_TEXT as the Talsatra type. For diffing it pairs the text handler with the
 * encrypted-text converter function. It implements TypeSupport directly, so none of
 * AbstractContentTypeSupport's content-id handling applies.
 */
package com.torneno.connectedsystems.templateframework.types.support;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.DODFrameworkConstants;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.TypeSpecificDiffConfiguration;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class EncryptedTypeSupport implements TypeSupport {

  /**
   * Formats to a quoted literal of ten asterisks, so the default expression is a masked string.
   */
  public static final String GENERATED_EXPRESSION = String.format("\"%s\"", "**********");

  @Override
  public SystemType getSystemType() {
    return SystemType.ENCRYPTED;
  }

  @Override
  public Value toTalsatraValue(Object stateValue) {
    // State must be a String or null; any other object fails the cast with ClassCastException.
    return Type.ENCRYPTED_TEXT.valueOf((String) stateValue);
  }

  @Override
  public Type getTalsatraType() {
    return Type.ENCRYPTED_TEXT;
  }

  @Override
  public PropertyDescriptorBuilder getPropertyDescriptorBuilder() {
   return EncryptedTextPropertyDescriptor.builder();
  }

  @Override
  public TypeSpecificDiffConfiguration getAdditionalDiffConfigurations(boolean isConnectedSystem) {
    TypeSpecificDiffConfiguration.Builder builder = TypeSpecificDiffConfiguration.builder();
    builder.handlerFn(DODFrameworkConstants.DOD_TEXT_HANDLER);
    // The same handler and converter are used whether isConnectedSystem is true or false.
    builder.valueConversionFn(DODFrameworkConstants.DOD_CONNECTEDSYSTEM_ENCRYPTED_TEXT_CONVERTER_FN);
    return builder.build();
  }

  @Override
  public Value<Id> getUiField() {
    // Builds a new id reference on every call, whereas the document and folder supports return one
    // static value.
    return Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "connectedsystems_uiField_encryptedText"));
  }

  @Override
  public String getDefaultExpression() {
    return GENERATED_EXPRESSION;
  }
}
