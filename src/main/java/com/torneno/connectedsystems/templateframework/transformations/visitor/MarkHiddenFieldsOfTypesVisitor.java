package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.util.CstfMapFactory;
import com.torneno.core.data.Dictionary;

import java.util.Map;
import java.util.Set;

/**
 * Visitor that specifically operates on the {@link Dictionary} values that back the {@link PropertyState}s generated
 * for properties of a certain list of {@link LocalTypeDescriptor}s. This visitor is responsible for looking at the state nodes,
 * and checking if the type of a node contains any hidden fields, and noting those in the context.
 *
 * Example usage:
 * <pre>
 *  Visitor visitor = new MarkHiddenFieldsOfTypesVisitor(Map.of("TEST_LOCAL_TYPE",
 *  Set.of("key1", "key2")));
 * </pre>
 */
public class MarkHiddenFieldsOfTypesVisitor extends AbstractFilteredVisitor<Object> {

  public static final String FIELDS_TO_TRIM_KEY = "FIELDS_TO_TRIM";
  Map<String, Set<String>> hiddenFieldsKeyPairs;

  /**
   * @param hiddenFieldsKeyPairs mapping storing LocalTypeDescriptor names and the field keys of
   *                             hidden properties in that type respectively.
   *                             <br>
   *                             example:
   *                             localTypeA: field1, field2
   *                             localTypeB: field4
   */
  public MarkHiddenFieldsOfTypesVisitor(Map<String, Set<String>> hiddenFieldsKeyPairs) {
    this.hiddenFieldsKeyPairs = hiddenFieldsKeyPairs;
  }

  @Override
  protected boolean shouldVisit(Object node, Context<Object> context) {
    return node instanceof Map<?, ?>;
  }

  @Override
  protected Object visitBeforeInternal(Object node, Context<Object> context) {
    // Unchecked cast; shouldVisit only lets Map nodes through. The wrapped Dictionary is returned
    // and replaces the original Map node.
    final Dictionary propertyDescriptorState = CstfMapFactory.dictionaryOf((Map) node);

    // Only maps with a "#t" entry are typed state; other maps pass through with nothing noted in
    // the context.
    if (propertyDescriptorState.containsKey("#t")) {
      TypeReference propertyDescriptorTypeReference = getTypeReferenceFromStateValue(propertyDescriptorState);
      if (propertyDescriptorTypeReference.isLocalType() &&
          doesLocalTypeContainHiddenFields(propertyDescriptorTypeReference.getUnqualifiedTypeName())) {
        // PruneHiddenFieldsStateVisitor reads the field set from FIELDS_TO_TRIM_KEY. Types not
        // listed in hiddenFieldsKeyPairs put nothing.
        context.put(FIELDS_TO_TRIM_KEY, hiddenFieldsKeyPairs.get(propertyDescriptorTypeReference.getUnqualifiedTypeName()));
      }
    }
    return propertyDescriptorState;
  }

  @Override
  protected Object visitAfterInternal(Object node, Context<Object> context) {
    return node;
  }


  private TypeReference getTypeReferenceFromStateValue(Dictionary propertyDescriptor) {
    // The "#t" value must be a String type name, or this cast throws ClassCastException.
    final String typeName = (String) propertyDescriptor.get("#t").getValue();
    return TypeReference.parse(typeName);
  }
  private boolean doesLocalTypeContainHiddenFields(String localTypeUnqualifiedTypeName) {
    return hiddenFieldsKeyPairs.containsKey(localTypeUnqualifiedTypeName);
  }
}
