/*
 * Builds, for one local-type property inside a diffed object, a list of maps that describe each of
 * its inner properties for display. eval walks the object along the given field path to a
 * property-state dictionary and checks that its "#t" type parses as a local type. It then finds
 * the configuration descriptor (connected system or integration path, chosen by a flag) and turns
 * it into a types map through the servant. It looks up the local type's descriptor in that map and
 * asks getValueMap to build one map per entry of the state's "#v" dictionary. Any missing step
 * returns a null list of maps instead of a partial result.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Scalar function that harvests diff analysis information for a local type
 */
@SuppressWarnings("checkstyle:JavadocStyle")
public class CreateLocalTypeDictionaryForDiffAnalysis extends Function {

  private static final long serialVersionUID = 1L;
  /**
   * FN_ID wraps this name in the system domain, so scripts refer to the function by that pair.
   */
  private static final String FN_NAME = "connectedsystems_createLocalTypeDictionaryForDiffAnalysis";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String FIELD = "field";
  /**
   * Both services are transient, so default serialization of the function leaves them out.
   */
  private final transient DiffConfigurationDescriptorServant diffConfigurationDescriptorServant;
  private final transient CstfTypeService cstfTypeService;
  /**
   * Integration objects keep their descriptor at object["parameters"], one level deep.
   */
  private static final String[] INTEG_CONFIGURATION_DESCRIPTOR_PATH = {"parameters"};

  /**
   * Connected-system objects nest the descriptor two levels deep:
   * object["sharedParameters"]["configurationDescriptor"].
   */
  private static final String[] CS_CONFIGURATION_DESCRIPTOR_PATH = {
      "sharedParameters", "configurationDescriptor"
  };

  /**
   * IMPORTANT... the positioning of this list is critical for parameter
   * conversion
   */
  private static final String[] KEYWORDS = { "object", FIELD, "isConnectedSystem", "isRemoteComparison" };
  private static final String NAME = "name";
  private static final String TYPE_NAME = "typeName";
  private static final String VALUE = "value";


  public CreateLocalTypeDictionaryForDiffAnalysis(DiffConfigurationDescriptorServant diffConfigurationDescriptorServant, CstfTypeService cstfTypeService) {
    // eval reads value[0] to value[3] positionally, so these keywords must stay in that order.
    super.setKeywords(KEYWORDS);
    this.diffConfigurationDescriptorServant = diffConfigurationDescriptorServant;
    this.cstfTypeService = cstfTypeService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // The locale is used only to pick localized type names in getValueMap.
    Locale locale = context.getLocale();

    // Collect input parameters
    Value object = value[0];
    Value field = value[1];
    boolean isConnectedSystem = value[2].booleanValue();
    boolean isRemoteComparison = value[3].booleanValue();
    // A single context is built per call and passed to every getValueMap call for this object.
    DiffConfigurationMapperContext diffConfigurationMapperContext = new DiffConfigurationMapperContext(isConnectedSystem, isRemoteComparison);
    // The field argument holds a path of keys; for example, {"a", "b"} resolves to
    // object["a"]["b"].
    String[] fieldPath = (String[]) field.getValue();
    Value valueAtIndex = getAtPath(object, fieldPath);
    // getAtPath gives null once any step reaches a null value.
    if (valueAtIndex == null) {
      return Type.LIST_OF_MAP.nullValue();
    }
    // The Value can exist but wrap a null dictionary, so this is checked separately.
    ImmutableDictionary dictionaryAtIndex = (ImmutableDictionary) valueAtIndex.getValue();
    if (dictionaryAtIndex == null) {
      return Type.LIST_OF_MAP.nullValue();
    }

    // Verify local type was used (array or object)
    String localPropertyStateType = (String) dictionaryAtIndex.get("#t").getValue();
    // Only local (array or object) types have inner properties to list; any other type ends here.
    if (!TypeReference.parse(localPropertyStateType).isLocalType()) {
      return Type.LIST_OF_MAP.nullValue();
    }

    // The flag picks the path, so the same object shape cannot be read both ways.
    Value configurationDescriptor = getAtPath(object, isConnectedSystem ? CS_CONFIGURATION_DESCRIPTOR_PATH : INTEG_CONFIGURATION_DESCRIPTOR_PATH);
    Map<String, LocalTypeDescriptor> types = diffConfigurationDescriptorServant.getTypesMap(configurationDescriptor);
    // The lookup uses the unqualified type name, so types map keys must be unqualified names.
    LocalTypeDescriptor localTypeDescriptor = getLocalTypeDescriptor(types, localPropertyStateType);
    // The state's "#v" dictionary maps each inner property key to that property's own state
    // dictionary.
    ImmutableDictionary properties = (ImmutableDictionary) dictionaryAtIndex.get("#v").getValue();

    /*
     * Generate the struct array from property descriptors, with the following fields:
     * "name"
     * "typeName"
     * "value"
     * "field"
     * and "valueConversionFn" when the system type provides one.
     */
    List<ImmutableDictionary> innerPropertyMapsAsList = new ArrayList<>();
    // The output follows this dictionary's iteration order, one map per inner property.
    for (Map.Entry<String, Value> entry : properties.entrySet()) {
      ImmutableDictionary valueMap = getValueMap(localTypeDescriptor, entry, locale, diffConfigurationMapperContext);
      innerPropertyMapsAsList.add(valueMap);
    }
    ImmutableDictionary[] innerPropertyMapsAsArray = innerPropertyMapsAsList.toArray(new ImmutableDictionary[0]);
    return Type.LIST_OF_MAP.valueOf(innerPropertyMapsAsArray);
  }

  /**
   * Builds one display map from the property descriptor and the property's state. The name comes
   * from the label, and the type name is localized. The value is the state's "#v", and the field
   * is the path {"#v", key, "#v"}.
   */
  private ImmutableDictionary getValueMap(LocalTypeDescriptor localTypeDescriptor, Map.Entry<String, Value> entry, Locale locale, DiffConfigurationMapperContext diffConfigurationMapperContext) {
    Map<String, Value> map = new HashMap<>();

    // The key must exist in the local type descriptor, because get() is called on the Optional
    // without a check.
    PropertyDescriptor propertyDescriptor = localTypeDescriptor.getProperty(entry.getKey()).get();
    String label = propertyDescriptor.getLabel();
    map.put(NAME, Type.STRING.valueOf(label));

    // Determine localized type for property
    String typeName = this.cstfTypeService.getLocalizedTypeName(propertyDescriptor, locale);
    map.put(TYPE_NAME, Type.STRING.valueOf(typeName));

    // Capture current value from property state
    ImmutableDictionary property = (ImmutableDictionary) entry.getValue().getValue();
    map.put(VALUE, property.get("#v"));

    //required for Talsatra to reference the property at runtime
    map.put(FIELD, Type.LIST_OF_STRING.valueOf(new String[] {"#v", entry.getKey(), "#v"}));

    TypeReference typeRef = propertyDescriptor.getTypeRef();
    // For system types, withExpressionHandler sets BASIC_TEXT_HANDLER on the shared context object
    // passed in from eval. That handler stays set for every later property in the loop.
    if (typeRef.isSystemType()) {
      // override expression handler
      diffConfigurationMapperContext = diffConfigurationMapperContext.withExpressionHandler(ExpressionHandlerMapper.ExpressionHandler.BASIC_TEXT_HANDLER);
      TypeSpecificDiffConfiguration diffConfiguration = cstfTypeService.getDiffConfiguration(propertyDescriptor.getTypeRef().toSystemType(), propertyDescriptor, diffConfigurationMapperContext);
      // The conversion key is added only when the type's diff configuration supplies a function.
      if (diffConfiguration.getValueConversionFn() != null) {
        map.put(DODFrameworkConstants.VALUE_CONVERSION_FN_KEY, diffConfiguration.getValueConversionFn());
      }
    }
    return ImmutableDictionary.of(map);
  }

  /**
   * The path is copied into a new queue, so polling does not change the caller's array.
   */
  private Value getAtPath(Value object, String[] fieldPath) {
    Queue<String> fieldPathAsQueue = new LinkedList<>(Arrays.asList(fieldPath));
    return getAtPath(object, fieldPathAsQueue);
  }

  /**
   * Each call polls one key and descends one dictionary level. It stops with the current value
   * once the queue is empty or a null is met. For example, {"parameters"} takes one step and
   * returns object["parameters"].
   */
  private Value getAtPath(Value object, Queue<String> queue) {
    if (object == null || queue.isEmpty()) {
      return object;
    }
    String index = queue.poll();
    ImmutableDictionary innerDictionary = (ImmutableDictionary) object.getValue();
    return getAtPath(innerDictionary.getValue(index), queue);
  }

  private LocalTypeDescriptor getLocalTypeDescriptor(Map<String, LocalTypeDescriptor> typesMap, String localPropertyStateType) {
    // For example, a reference whose unqualified name is "Item" is looked up under the key "Item".
    String localTypeDescriptorName = TypeReference.parse(localPropertyStateType).getUnqualifiedTypeName();
    return typesMap.get(localTypeDescriptorName);
  }

}
