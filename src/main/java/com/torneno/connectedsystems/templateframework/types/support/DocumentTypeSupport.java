/*
 * Adapts the document system type by turning stored state (null, text or a number) into a document
 * value, casting other values to documents through an integer, and supplying the document UI
 * field, property descriptor builder and default expression. Diff configuration and diff
 * transformation come from AbstractContentTypeSupport, while postProcessDeserializedValue is
 * overridden here.
 */
package com.torneno.connectedsystems.templateframework.types.support;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.contracts.ConnectedSystemsDiffService;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public class DocumentTypeSupport extends AbstractContentTypeSupport {

  /*
      Document Type support will enable the document ui field to the parameter.
      Document type support will also handle the type conversion from user input (String or Number) to our internal type
   */
  private static final Value<Id> UIFIELD_RULE = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "connectedsystems_uiField_document"));
  /**
   * Returned unchanged by getDefaultExpression.
   */
  public static final String GENERATED_EXPRESSION = "todocument(1234)";

  public DocumentTypeSupport(ConnectedSystemsDiffService connectedSystemsDiffService){
    super(connectedSystemsDiffService);
  }

  @Override
  public SystemType getSystemType() {
    return SystemType.DOCUMENT;
  }

  @Override
  public Value toTalsatraValue(Object stateValue) {

    Value documentValue;
    // Null state becomes a typed null document, not a Java null.
    if(stateValue == null){
      documentValue = Type.DOCUMENT.nullValue();
    } else if(stateValue instanceof String){
      Value stringValue = Type.STRING.valueOf((String) stateValue);
      // Text goes through the platform's string-to-document cast using the default session, not a
      // caller's session.
      documentValue = Type.DOCUMENT.cast(stringValue, DefaultSession.getDefaultSession());
    } else {
      // Any other input must be a Number: a long or double is narrowed by intValue, so 1234.9
      // becomes document 1234; a non-Number throws ClassCastException.
      documentValue = Type.DOCUMENT.valueOf(((Number) stateValue).intValue());
    }

    return documentValue;
  }

  @Override
  public Type getTalsatraType() {
    return Type.DOCUMENT;
  }

  @Override
  public PropertyDescriptorBuilder<?> getPropertyDescriptorBuilder() {
    return DocumentPropertyDescriptor.builder();
  }

  /**
   * Unlike toTalsatraValue, this cast uses the session passed in by the caller.
   */
  @Override
  public Value cast(Value valueToCast, Session session) {
    //explicitly cast down to an int before building the document value
    return Type.DOCUMENT.valueOf((Integer) Type.INTEGER.castStorage(valueToCast, session));
  }

  @Override
  public Value<Id> getUiField() {
    return UIFIELD_RULE;
  }

  @Override
  public String getDefaultExpression() {
    return GENERATED_EXPRESSION;
  }

  /**
   * Replaces the base class's conversion to long, so a deserialized value keeps whatever type it
   * arrived with, and null stays null.
   */
  @Override
  public Object postProcessDeserializedValue(Object value) {
    return value;
  }

}
