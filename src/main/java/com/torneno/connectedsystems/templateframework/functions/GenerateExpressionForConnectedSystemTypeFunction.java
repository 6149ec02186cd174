/*
 * Evaluates an expression function that takes a configuration descriptor in UI form and a type
 * reference string, and returns generated expression text for that type. The descriptor is
 * converted to its Java configuration form. A TypeReferenceExpressionGenerator is built from it
 * together with the comment factory, the evaluating context's locale and the type service, and the
 * parsed type reference is passed to that generator. The resulting string is wrapped as an
 * EXPRESSION value.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.generate.CommentFactory;
import com.torneno.connectedsystems.templateframework.generate.TypeReferenceExpressionGenerator;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * An expression function that can be used to generate an expression from the types defined in a
 * configuration descriptor.
 */
public class GenerateExpressionForConnectedSystemTypeFunction extends Function {

  private static final long serialVersionUID = 1L;

  private static final String FN_NAME = "connectedsystems_generateExpressionForType";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final int CONFIGURATION_DESCRIPTOR_INDEX = 0;
  private static final int TYPE_INDEX = 1;
  /**
   * These fields are transient, so Java serialization skips them and only the constructor supplies
   * them.
   */
  private final transient CommentFactory commentFactory;
  private final transient Convert convert;
  private final transient CstfTypeService cstfTypeService;

  public GenerateExpressionForConnectedSystemTypeFunction(CommentFactory commentFactory,
    Convert convert, CstfTypeService cstfTypeService) {
    this.commentFactory = commentFactory;
    this.convert = convert;
    this.cstfTypeService = cstfTypeService;
  }

  @Override
  public Value eval(EvalPath ec, Value[] args, TalsatraScriptContext asc) throws ScriptException {
    // Both bounds are two, so the fixed index reads below assume exactly two arguments.
    check(args, 2, 2);
    Value<Dictionary> configurationDescriptorValue = args[CONFIGURATION_DESCRIPTOR_INDEX];
    // Cast to String without a check, so a non-string second argument fails with a
    // ClassCastException.
    String type = (String) args[TYPE_INDEX].getRuntimeValue().getValue();
    ConfigurationDescriptor configurationDescriptor = this.convert
      .fromUIForm()
      .toJavaConfigurationForm()
      .convertConfigurationDescriptor(configurationDescriptorValue);
    TypeReferenceExpressionGenerator typeReferenceExpressionGenerator = new TypeReferenceExpressionGenerator(
      configurationDescriptor, this.commentFactory, asc.getLocale(), cstfTypeService);
    TypeReference typeReference = TypeReference.parse(type);
    String generatedExpression = typeReferenceExpressionGenerator.generateExpression(typeReference);
    return Type.EXPRESSION.valueOf(generatedExpression);
  }
}
