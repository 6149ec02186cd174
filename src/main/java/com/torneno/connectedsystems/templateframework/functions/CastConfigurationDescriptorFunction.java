/*
 * Expression function that returns a stored-form configuration descriptor whose state entry has
 * been cast by CastingTransformer, unless a feature toggle says to return the input unchanged. Its
 * single argument must evaluate to a dictionary. All other entries of the descriptor are kept, and
 * only state is replaced.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.transformations.legacy.CastingTransformer;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.rpa.conversion.bindings.RpaBindingJsonMapper;

public class CastConfigurationDescriptorFunction extends Function {

  private static final long serialVersionUID = 1L;

  private static final int CONFIG_DESCRIPTOR_INDEX = 0;
  private static final String[] keywords = new String[]{"configDescriptor"};

  private static final String FN_NAME = "connectedsystems_castConfigurationDescriptor_internal";
  /**
   * Registered in the system domain under FN_NAME.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Marked transient, so these collaborators are left out when the function is serialized.
   */
  private final transient ConnectedSystemFeatureToggles featureToggles;
  private final transient TypeRegistry typeRegistry;
  private final transient RpaBindingJsonMapper rpaBindingJsonMapper;

  public CastConfigurationDescriptorFunction(ConnectedSystemFeatureToggles featureToggles,
                                             TypeRegistry typeRegistry,
                                             RpaBindingJsonMapper rpaBindingJsonMapper) {
    setKeywords(keywords);
    this.featureToggles = featureToggles;
    this.typeRegistry = typeRegistry;
    this.rpaBindingJsonMapper = rpaBindingJsonMapper;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    check(value, 1, 1);
    Value configDescriptorInStoredForm = value[CONFIG_DESCRIPTOR_INDEX].getRuntimeValue();
    // The type test runs on the runtime value, and anything other than a dictionary throws
    // ScriptException.
    if (!configDescriptorInStoredForm.getType().equals(Type.DICTIONARY)) {
      throw new ScriptException("Config descriptor must be a valid dictionary");
    }

    // With the toggle on, the descriptor is returned as is, without casting its state.
    if (featureToggles.isSkipStoredFormTransformationEnabled()) {
      return configDescriptorInStoredForm;
    }
    Dictionary configDescriptorDictionary = (Dictionary) configDescriptorInStoredForm.getValue();

    // Only the state is transformed; the result holds the input's other entries with state set to
    // castState.
    Value castState = new CastingTransformer((AbstractTalsatraMap) configDescriptorDictionary, rpaBindingJsonMapper).transformState();
    FluentDictionary configDescriptorFluentDictionary = FluentDictionary.fromExistingDictionary((Dictionary) configDescriptorDictionary);
    return configDescriptorFluentDictionary
      .put("state", castState)
      .toValue();
  }
}
