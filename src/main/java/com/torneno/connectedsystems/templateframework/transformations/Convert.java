/*
 * Entry point for format conversion: the caller picks a source form through one of four accessors
 * and then a target form on the result, as in fromUIForm().toJavaConfigurationForm(). Instance
 * state is the four injected facades; the two static type helpers are shared by every instance.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.connectedsystems.templateframework.types.TypeRegistryImpl;

public class Convert {
  /**
   * Created when the class initializes and separate from any TypeRegistry bean; both static
   * helpers below use it.
   */
  private final static TypeRegistry typeRegistry = new TypeRegistryImpl();

  private final FromUIForm fromUIForm;
  private final FromStoredForm fromStoredForm;
  private final FromJavaConfigurationForm fromJavaConfigurationForm;
  private final FromEvaluatedExpression fromEvaluatedExpression;

  public Convert(FromUIForm fromUIForm, FromStoredForm fromStoredForm, FromJavaConfigurationForm fromJavaConfigurationForm, FromEvaluatedExpression fromEvaluatedExpression) {
    this.fromUIForm = fromUIForm;
    this.fromStoredForm = fromStoredForm;
    this.fromJavaConfigurationForm = fromJavaConfigurationForm;
    this.fromEvaluatedExpression = fromEvaluatedExpression;
  }

  /**
   * Static fields initialize in textual order, so typeRegistry, declared above, is already set
   * when these two helpers are built; declared below, it would be null.
   */
  public static final CstfSystemTypes CstfSystemTypes = new CstfSystemTypes(typeRegistry);
  public static final TalsatraCoreTypes TalsatraCoreTypes = new TalsatraCoreTypes(typeRegistry);

  public FromUIForm fromUIForm() {
    return fromUIForm;
  }

  public FromStoredForm fromStoredForm() {
    return fromStoredForm;
  }

  public FromEvaluatedExpression fromEvaluatedExpression() { return fromEvaluatedExpression; }

  public FromJavaConfigurationForm fromJavaConfigurationForm() {
    return fromJavaConfigurationForm;
  }

}
