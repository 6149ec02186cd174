/*
 * Script function that removes hidden fields from a configuration descriptor's state. It converts
 * the UI-form descriptor into a Java ConfigurationDescriptor only to read its types. It then asks
 * HiddenFieldsPropertyDescriptorsRetriever for the hidden field keys. When there are any, it walks
 * the UI form once with a CompositeVisitor built from MarkHiddenFieldsOfTypesVisitor followed by
 * PruneHiddenFieldsStateVisitor. With no hidden fields, the input is returned without a walk.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.visitor.CompositeVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.MarkHiddenFieldsOfTypesVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.PruneHiddenFieldsStateVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.Set;

public class PruneHiddenFieldsFromState extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "connectedsystems_pruneHiddenFieldsFromState";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String[] keywords = {"configurationDescriptor"};

  private static final int CONFIG_DESCRIPTOR_INDEX = 0;

  private final transient Convert convert;
  private final transient ValueMapperFactory valueMapperFactory;

  public PruneHiddenFieldsFromState(Convert convert, ValueMapperFactory valueMapperFactory) {
    this.convert = convert;
    this.valueMapperFactory = valueMapperFactory;
    setKeywords(keywords);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context)
      throws ScriptException {
    check(value, 1, 1);
    // This runtime value is both converted for reading types and returned or transformed, so the
    // output keeps the UI form.
    Value configurationDescriptorUiForm = value[CONFIG_DESCRIPTOR_INDEX].getRuntimeValue();
    ConfigurationDescriptor configurationDescriptor =
        convert
            .fromUIForm()
            .toJavaConfigurationForm()
            .convertConfigurationDescriptor(configurationDescriptorUiForm);
    // A map from string keys to sets of strings, derived from the descriptor's types and handed
    // unchanged to MarkHiddenFieldsOfTypesVisitor.
    Map<String, Set<String>> hiddenFieldKeys =
        HiddenFieldsPropertyDescriptorsRetriever.getHiddenFieldsKeyPairs(
            configurationDescriptor.getTypes());
    if (hiddenFieldKeys.isEmpty()) {
      return configurationDescriptorUiForm;
    }
    // The marking visitor is listed before the pruning visitor inside the composite.
    return (Value) valueMapperFactory
        .createValueMapper()
        .transform(
            configurationDescriptorUiForm,
            new CompositeVisitor(
                new MarkHiddenFieldsOfTypesVisitor(hiddenFieldKeys),
                new PruneHiddenFieldsStateVisitor()),
            new Context<Object>());
  }
}
