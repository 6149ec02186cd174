/*
 * Static helpers for configuration descriptor functions. One turns an expression list value into a
 * PropertyPath. The other parses a template id string and fetches its descriptor, reporting
 * failures as ScriptException.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateIdParseException;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.function.Function;

public final class ConfigurationDescriptorFunctionUtils {
  private ConfigurationDescriptorFunctionUtils() {
  }

  public static PropertyPath propertyPathFromValue(Value<?> value, TalsatraScriptContext context) {
    // The cast uses the script session, so the input may be any value castable to a list of
    // variants.
    Value<Variant[]> castPath = Type.LIST_OF_VARIANT.cast(
      value, context.getSession());
    // each segment is a Variant wrapping a value; unwrap it and drop "#v" markers
    Object[] segmentValue = castPath.getValue();
    // Example: a list holding a, #v and 2 gives a path with the segments a and 2.
    Object[] ppSegments = Arrays.stream(segmentValue)
      .map(Value.class::cast)
      .map(Value::getValue)
      .filter(p -> !"#v".equals(p))
      .toArray(Object[]::new);

    return new PropertyPath(ppSegments);
  }

  /**
   * A malformed id gives Invalid Connected System Type, and a well-formed id for which the lookup
   * returns null gives Unknown Connected System Type. A TemplateIdParseException thrown by the
   * lookup function itself is also reported as invalid.
   */
  public static <T> T getTemplateDescriptorOrThrow(Function<TemplateId, T> templateDescriptorFunction,
                                                   String id) throws ScriptException {
    T descriptor;
    try {
      TemplateId templateId = TemplateId.parse(id);
      descriptor = templateDescriptorFunction.apply(templateId);
    } catch (TemplateIdParseException e) {
      throw new ScriptException("Invalid Connected System Type: \"" + id + "\"");
    }
    if (descriptor == null) {
      throw new ScriptException("Unknown Connected System Type: \"" + id + "\"");
    }
    return descriptor;
  }
}
