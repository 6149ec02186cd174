/*
 * Adapts the folder system type by mapping stored state (null, text or a number) to a folder
 * value, casting other values to folders through an integer, and giving the folder UI field,
 * property descriptor builder and default expression. Diff configuration, diff transformation of
 * content ids and conversion of deserialized numbers to long are inherited from
 * AbstractContentTypeSupport.
 */
package com.torneno.connectedsystems.templateframework.types.support;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.FolderPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.contracts.ConnectedSystemsDiffService;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public class FolderTypeSupport extends AbstractContentTypeSupport {

  /*
      Folder Type support will enable the folder ui field to the parameter.
      Folder type support will also handle the type conversion from user input (String or Number) to our internal type
   */
  private static final Value<Id> UIFIELD_RULE = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "connectedsystems_uiField_folder"));
  /**
   * Returned unchanged by getDefaultExpression.
   */
  public static final String GENERATED_EXPRESSION = "tofolder(1234)";

  public FolderTypeSupport(ConnectedSystemsDiffService connectedSystemsDiffService){
    super(connectedSystemsDiffService);
  }
  @Override
  public SystemType getSystemType() {
    return SystemType.FOLDER;
  }

  @Override
  public Value toTalsatraValue(Object stateValue) {

    Value folderValue;
    // Null state becomes a typed null folder, not a Java null.
    if(stateValue == null){
      folderValue = Type.FOLDER.nullValue();
    } else if(stateValue instanceof String){
      Value stringValue = Type.STRING.valueOf((String) stateValue);
      // Text is converted by the platform's string-to-folder cast under the default session.
      folderValue = Type.FOLDER.cast(stringValue, DefaultSession.getDefaultSession());
    } else {
      // Any other input must be a Number; intValue narrows it, so 42.7 becomes folder 42, and a
      // non-Number throws ClassCastException.
      folderValue = Type.FOLDER.valueOf(((Number) stateValue).intValue());
    }

    return folderValue;
  }

  @Override
  public Type getTalsatraType() {
    return Type.FOLDER;
  }

  @Override
  public PropertyDescriptorBuilder<?> getPropertyDescriptorBuilder() {
    return FolderPropertyDescriptor.builder();
  }

  /**
   * Uses the caller's session, unlike toTalsatraValue, which always casts text with the default
   * session.
   */
  @Override
  public Value cast(Value valueToCast, Session session) {
    //explicitly cast down to an int before building the folder value
    return Type.FOLDER.valueOf((Integer) Type.INTEGER.castStorage(valueToCast, session));
  }

  @Override
  public Value<Id> getUiField() {
    return UIFIELD_RULE;
  }

  /**
   * The fixed call text from GENERATED_EXPRESSION, the same for every instance.
   */
  @Override
  public String getDefaultExpression() {
    return GENERATED_EXPRESSION;
  }
}
