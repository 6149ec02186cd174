package com.torneno.connectedsystems.templateframework.transformations.legacy;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a stored-form configuration descriptor to UI form. Every property becomes a dictionary
 * with "#t" (type), "#e" (errors) and "#v" (value).
 */
public class TransformFromLegacyStoredFormToUIForm {

  public Value convertConfigurationDescriptor(Value configurationDescriptorInStoredForm) {
    AbstractTalsatraMap configDescriptorInStoredFormMap = Utils.unwrapValue(configurationDescriptorInStoredForm);
    // An empty descriptor gives a null dictionary instead of a converted one.
    if (configDescriptorInStoredFormMap.isEmpty()) {
      return Type.DICTIONARY.nullValue();
    }

    // The transformed root state is nested under the single key "root".
    Value transformedState = Type.DICTIONARY.valueOf(new Dictionary(
        new String[]{"root"},
        new Value[]{new StoredFormToUIFormTransformer(configDescriptorInStoredFormMap).transformState()}));

    // A Type.MAP (ImmutableDictionary) input is rejected here.
    if (Type.MAP.equals(configurationDescriptorInStoredForm.getType())) {
      throw new IllegalStateException("expectation violated: " +
          "input to TransformFromLegacyStoredFormToUIForm was an ImmutableDictionary rather than a Dictionary");
    }

    // All other top-level keys are copied over, and only "state" is replaced.
    FluentDictionary configurationDescriptorInUIFormBuilder = FluentDictionary.fromExistingDictionary(Utils.devariant(configurationDescriptorInStoredForm));
    configurationDescriptorInUIFormBuilder.put("state", transformedState);
    Value<Dictionary> configurationDescriptorInUIForm = configurationDescriptorInUIFormBuilder.toValue();
    return configurationDescriptorInUIForm;
  }

  private static class StoredFormToUIFormTransformer extends StoredFormStateTransformer {

    public StoredFormToUIFormTransformer(AbstractTalsatraMap<? extends Value> configurationDescriptorInStoredForm) {
      super(configurationDescriptorInStoredForm);
    }

    @Override
    protected Value convertSystemTypeProperty(Value value, SystemType targetTypeReference,
        AbstractTalsatraMap<? extends Value> propertyDescriptor) {
      value = Utils.devariant(value);
      if (IsNullOrEmpty.isNullOrEmpty(value)) {
        // Replace a null or empty value with the typed null value of the target system type
        value = Convert.CstfSystemTypes.getTalsatraType(targetTypeReference).nullValue();
      }

      // For ENCRYPTED targets, "#t" records the system type matching the value's actual type
      // rather than ENCRYPTED.
      if (targetTypeReference.equals(SystemType.ENCRYPTED)) {
        targetTypeReference = Convert.TalsatraCoreTypes.toCstfSystemType(value.getType());
      }
      return Utils.buildPropertyStateDictionary(TypeReference.from(targetTypeReference), value);
    }

    @Override
    protected Value convertExpressionProperty(Value value, TypeReference targetTypeReference,
        AbstractTalsatraMap<? extends Value> propertyDescriptor) {

      // A null or empty expression on a system-type property keeps the property's type. Every
      // other expression is tagged as Expression so it stays unevaluated.
      TypeReference targetType = shouldNotPreserveExpressionType(value, targetTypeReference)
          ? targetTypeReference
          : TypeReference.from(SystemType.EXPRESSION);

      return Utils.buildPropertyStateDictionary(targetType, value);
    }

    @Override
    public Value convertListType(Value valueToConvert, TypeReference targetTypeReference,
        AbstractTalsatraMap<? extends Value> propertyDescriptor) {
      // The list state from super is unpacked and only its "#v" is kept. It is rebuilt with this
      // property's "#t" and an empty "#e".
      Value<Dictionary> stateWithoutError = super.convertListType(valueToConvert, targetTypeReference, propertyDescriptor);
      Dictionary stateDictionary = stateWithoutError.getValue();
      Value stateValue = stateDictionary.getValue("#v");
      return Utils.buildPropertyStateDictionary(targetTypeReference, stateValue);
    }

    @Override
    public Value convertLocalType(Value valueToConvert, TypeReference targetTypeReference,
        AbstractTalsatraMap<? extends Value> propertyDescriptor) {
      // The recursively converted properties become "#v", with "#t" set to the local type.
      Value transformedProperties = super.convertLocalType(valueToConvert, targetTypeReference, propertyDescriptor);
      return Utils.buildPropertyStateDictionary(targetTypeReference, transformedProperties);
    }

    /**
     * Decides whether an expression value keeps the property's own type instead of being marked as an Expression.
     *
     * @param value               the expression value
     * @param targetTypeReference the type of the property this expression is being assigned to
     * @return true if the property is a system type and the value is null or empty, false otherwise
     */
    private boolean shouldNotPreserveExpressionType(Value value, TypeReference targetTypeReference) {
      return targetTypeReference.isSystemType() && IsNullOrEmpty.isNullOrEmpty(value);
    }

  }

  private static final class Utils {
    /**
     * @param typeRef     the type (system, or local or listOf) of the property we would like to build a dictionary for
     * @param value       The value assigned to this property
     * @param errorValues the error values associated with this parameter
     * @return A dictionary which has the #t (type), #e (errors) and #v (value) keys
     */
    public static Value<Dictionary> buildPropertyStateDictionary(TypeReference typeRef, Value<?> value, List<String> errorValues) {
      // "#e" is always a list of strings, which is empty when errorValues is empty.
      return FluentDictionary.create()
          .put("#t", Type.STRING.valueOf(typeRef.toString()))
          .put("#e", Type.LIST_OF_STRING.valueOf(errorValues.toArray(new String[0])))
          .put("#v", value)
          .toValue();
    }

    /**
     * @param typeRef     The type of the property we would like to build a dictionary for
     * @param value       The value assigned to this property
     * @return A dictionary which has the #t (type), an empty #e (errors) and #v (value) keys
     */
    public static Value<Dictionary> buildPropertyStateDictionary(TypeReference typeRef, Value<?> value) {
      return buildPropertyStateDictionary(typeRef, value, new ArrayList<>(0));
    }

    /**
     * This method fetches the value without needing to cast the value
     *
     * @param value value
     */
    public static <T> T unwrapValue(Value value) {
      // This is an unchecked cast, so a mismatched T fails with ClassCastException at the caller's
      // assignment, not here.
      return (T) Devariant.devariant(value).getValue();
    }

    /**
     * Devariants the top level of a value.
     */
    public static Value devariant(Value value) {
      return Devariant.devariant(value);
    }
  }
}
