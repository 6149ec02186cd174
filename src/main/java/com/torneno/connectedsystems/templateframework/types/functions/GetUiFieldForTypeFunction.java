/*
 * Script function that takes one argument, casts it to text, parses that text as a TypeReference
 * and asks the injected TypeRegistry for its TypeSupport. It returns that support's UI field id
 * reference, or a null value when the registry has no support for the type.
 */
package com.torneno.connectedsystems.templateframework.types.functions;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

/*
    this function looks up the respective ui field for the passed in type
    and returns the id reference of that ui field, or a null value if the type has no type support
 */
public class GetUiFieldForTypeFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String[] keywords = new String[]{"type"};
  private static final String FN_NAME = "connectedsystems_getUiFieldForType";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final int TYPE_INDEX = 0;
  /**
   * Marked transient, so Java serialization skips this field and it is not written with the
   * function.
   */
  private final transient TypeRegistry typeRegistry;

  public GetUiFieldForTypeFunction(TypeRegistry typeRegistry){
    this.typeRegistry = typeRegistry;
    setKeywords(keywords);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {

    check(value, 1, 1);

    // The argument is cast to text under the caller's session, so it must convert to a string
    // before parse reads it as a type reference.
    Value<String> castValue = Type.STRING.cast(value[TYPE_INDEX], context.getSession());

    TypeReference type = TypeReference.parse((String) castValue.getValue());


    Optional<TypeSupport> typeSupport = typeRegistry.getTypeSupport(type);
    // An empty Optional gives Type.NULL's null value instead of an exception, so an unregistered
    // type yields null to the calling script.
    return typeSupport.map(TypeSupport::getUiField).orElse(Type.NULL.nullValue());
  }
}
