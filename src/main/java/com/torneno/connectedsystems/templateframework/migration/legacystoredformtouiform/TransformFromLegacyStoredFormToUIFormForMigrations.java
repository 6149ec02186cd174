package com.torneno.connectedsystems.templateframework.migration.legacystoredformtouiform;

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
 * Produces a UIForm configuration descriptor in which only "state" is replaced. Every property in
 * the new state is wrapped as {#t, #e, #v}.
 */
public class TransformFromLegacyStoredFormToUIFormForMigrations {

  /**
   * Transforms the state of the storedFormConfigurationDescriptor into one which can be stored in a
   * UIForm. All other fields are copied from the storedFormConfigurationDescriptor to the uiFormConfigurationDescriptor.
   *
   * @param configurationDescriptorInStoredForm - The StoredForm configurationDescriptor to convert. It is expected to contain
   *                                       a types field that maps names to Local Types and a state field that is a CSTF
   *                                       Object with the following structure:
   *                                       <pre>
   *                                         {
   *                                            #t : my.remote.type.property.TypeProperty,
   *                                            #v : { some object with a cstfObjectType #t and state #v },
   *                                            #e: []
   *                                         }
   *                                       </pre>
   *
   * @return - The configuration descriptor which has a formatted state that is amenable to UI Forms, or a null
   *           dictionary if the input is empty.
   */
  public Value convertConfigurationDescriptor(Value configurationDescriptorInStoredForm) {
    // An empty descriptor gives a null dictionary before any state is read.
    AbstractTalsatraMap configDescriptorInStoredFormMap = Utils.unwrapValue(configurationDescriptorInStoredForm);
    if (configDescriptorInStoredFormMap.isEmpty()) {
      return Type.DICTIONARY.nullValue();
    }

    // The converted root object is stored under the "root" key of the new state.
    Value transformedState = Type.DICTIONARY.valueOf(new Dictionary(
      new String[]{"root"},
      new Value[]{new StoredFormToUIFormTransformer(configDescriptorInStoredFormMap).transformState()}
    ));

    // This check runs only after the state has been transformed, so errors from the transformation
    // are raised first.
    if (Type.MAP.equals(configurationDescriptorInStoredForm.getType())) {
      throw new IllegalStateException(
        "expectation violated: input to TransformFromLegacyStoredFormToUIForm was an ImmutableDictionary rather than a Dictionary");
    }

    // All other entries of the input descriptor are copied over; only "state" is overwritten.
    FluentDictionary configurationDescriptorInUIFormBuilder = FluentDictionary.fromExistingDictionary(Utils.devariant(configurationDescriptorInStoredForm));
    configurationDescriptorInUIFormBuilder.put("state", transformedState);
    Value<Dictionary> configurationDescriptorInUIForm = configurationDescriptorInUIFormBuilder.toValue();
    return configurationDescriptorInUIForm;
  }

  private static class StoredFormToUIFormTransformer extends StoredFormStateTransformerForMigrations {
    public StoredFormToUIFormTransformer(AbstractTalsatraMap<? extends Value> configurationDescriptorInStoredForm) {
      super(configurationDescriptorInStoredForm);
    }

    /*
      Examples:

      Input: (from StoredForm)
        { #t : STRING,
           #v : "SomeString"
        }

      Output: (for UIForm)
        {  #t: "string",
           #v: "SomeString",
           #e: []
        }
      */
    @Override
    protected Value convertSystemTypeProperty(Value value, SystemType targetTypeReference) {
      // Devariant first so that the null/empty check sees the underlying value
      value = Utils.devariant(value);

      if (IsNullOrEmpty.isNullOrEmpty(value)) {
        // Empty values are replaced by the target type's typed null, so #v keeps a type that
        // matches #t.
        value = Convert.CstfSystemTypes.getTalsatraType(targetTypeReference).nullValue();
      }

      if (targetTypeReference.equals(SystemType.ENCRYPTED)) {
        // For ENCRYPTED, #t records the system type that matches the value's actual Talsatra type.
        targetTypeReference = Convert.TalsatraCoreTypes.toCstfSystemType(value.getType());
      }

      return Utils.buildPropertyStateDictionary(TypeReference.from(targetTypeReference), value);
    }

    /*
      For Expression properties:
      Input: (from StoredForm)
        { #t : java.lang.String,
           #v : Expression { "hello", #general-errors }
        }
      Output: (for UIForm)
        {  #t: EXPRESSION,
           #v: Expression { "hello", #general-errors },
           #e: []
        }
      */
    @Override
    protected Value convertExpressionProperty(Value value, TypeReference targetTypeReference) {
      // System type properties with an empty value keep their target type; all other expressions are
      // stored with the EXPRESSION type.
      TypeReference targetType = shouldNotPreserveExpressionType(value, targetTypeReference)
        ? targetTypeReference
        : TypeReference.from(SystemType.EXPRESSION);
      return Utils.buildPropertyStateDictionary(targetType, value);
    }

    /*
      Input: (from StoredForm)
        { "#t" : "STRING",
          "#v" : [ "hello",
                   "world"]
        }

      Output: (for UIForm)
        {  #t: STRING LIST,
           #v: [ "hello", "world"],
           #e: []
        }
     */
    @Override
    public Value convertListType(Value valueToConvert, TypeReference targetTypeReference) {
      // The base result is always a {#t, #v} dictionary, null lists included, so #v can be read
      // here. It is rebuilt to add #e.
      Value<Dictionary> stateWithoutError = super.convertListType(valueToConvert, targetTypeReference);
      Dictionary stateDictionary = stateWithoutError.getValue();
      Value stateValue = (Value) stateDictionary.getValue("#v");
      return Utils.buildPropertyStateDictionary(targetTypeReference, stateValue);
    }

    @Override
    public Value convertLocalType(Value valueToConvert, TypeReference targetTypeReference) {
      // Null inputs are wrapped too, with a null dictionary as #v.
      Value transformedProperties = super.convertLocalType(valueToConvert, targetTypeReference);
      return Utils.buildPropertyStateDictionary(targetTypeReference, transformedProperties);
    }

    /**
     * True only for a system target type with a null or empty value; in that case the caller keeps
     * the given target type.
     */
    private boolean shouldNotPreserveExpressionType(Value value, TypeReference currentType) {
      return currentType.isSystemType() && IsNullOrEmpty.isNullOrEmpty(value);
    }
  }

  private static final class Utils {

    public static Value<Dictionary> buildPropertyStateDictionary(
      TypeReference typeRef,
      Value<?> value,
      List<String> errors) {
      return FluentDictionary.create()
        .put("#t", Type.STRING.valueOf(typeRef.toString()))
        .put("#e", Type.LIST_OF_STRING.valueOf(errors.toArray(new String[0])))
        .put("#v", value)
        .toValue();
    }

    public static Value<Dictionary> buildPropertyStateDictionary(TypeReference typeRef, Value<?> value) {
      return buildPropertyStateDictionary(typeRef, value, new ArrayList<>(0));
    }

    public static <T> T unwrapValue(Value value) {
      return (T) devariant(value).getValue();
    }

    public static Value devariant(Value value) {
      return Devariant.devariant(value);
    }
  }

}
