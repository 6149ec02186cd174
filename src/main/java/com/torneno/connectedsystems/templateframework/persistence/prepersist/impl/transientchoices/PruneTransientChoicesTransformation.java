/*
 * Before a configuration is persisted, shrinks the "choices" list of each property flagged
 * hasTransientChoices to the entries whose "value" appears in the saved state. transform returns
 * the input unchanged when the dictionary is null or empty, or when "types" or "state" is missing
 * or not a dictionary. Otherwise it runs three steps in order: build one descriptor per transient
 * property from "types", walk "state" with PopulateTransientChoiceValuesVisitor to fill each
 * descriptor's choice set, then rewrite each choices list in "types". Only "types" is replaced in
 * the result.
 */
package com.torneno.connectedsystems.templateframework.persistence.prepersist.impl.transientchoices;

import com.torneno.connectedsystems.templateframework.persistence.prepersist.PrePersistConfigurationTransformation;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.UntrimmableContext;
import com.torneno.connectedsystems.templateframework.transformations.visitor.VisitorConfiguration;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.PropertyStateHandler;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prunes the choices for transient properties to remove non-selected choices.
 */
public class PruneTransientChoicesTransformation implements PrePersistConfigurationTransformation {

  /**
   * Supplies the property-state mapper that walks "state" for the visitor.
   */
  private final ValueMapperFactory valueMapperFactory;

  public PruneTransientChoicesTransformation(ValueMapperFactory valueMapperFactory) {
    this.valueMapperFactory = valueMapperFactory;
  }

  @Override
  public Value<Dictionary> transform(Value<Dictionary> configurationDescriptor, Session session) {
    Dictionary configDictionary = configurationDescriptor.getValue();
    if (configDictionary == null || configDictionary.isEmpty()) {
      return configurationDescriptor;
    }

    Value typesValue = (Value) configDictionary.get("types");
    Value stateValue = (Value) configDictionary.get("state");
    if (isNullOrNonDictionary(typesValue) || isNullOrNonDictionary(stateValue)) {
      return configurationDescriptor;
    }

    // Order matters: choice sets must be filled before pruning, or every set is empty and all
    // choices are removed.
    List<TransientPropertyPruningDescriptor> transientPropertyPruningDescriptors = getTransientPropertyDescriptors(typesValue);
    setTransientPropertyDescriptorChoices(stateValue, transientPropertyPruningDescriptors);
    typesValue = pruneTypesWithTransientChoices(session, typesValue, transientPropertyPruningDescriptors);

    return configurationDescriptor.update(session, typesValue, new Value[]{Type.STRING.valueOf("types")});
  }

  /**
   * Descriptor index i is the zero-based position in the "properties" array; getChoicesIndex turns
   * it into the 1-based path index, so the third property (i = 2) is addressed as 3.
   */
  private List<TransientPropertyPruningDescriptor> getTransientPropertyDescriptors(Value typesValue) {
    List<TransientPropertyPruningDescriptor> transientPropertyPruningDescriptors = new LinkedList<>();
    Dictionary typesDict = (Dictionary) typesValue.getValue();

    for (Map.Entry<String, Variant> typeEntry : typesDict.entrySet()) {
      Dictionary typeDescriptor = (Dictionary) typeEntry.getValue().getValue();
      Dictionary[] propertyDescriptors = (Dictionary[]) typeDescriptor.get("properties").getValue();
      for (int i = 0; i < propertyDescriptors.length; i++) {
        Dictionary propertyDescriptor = propertyDescriptors[i];
        if (isTransient(propertyDescriptor)) {
          String propertyDescriptorKey = (String) propertyDescriptor.get("key").getValue();
          // For a type named Foo this yields "#/types/Foo", the reference form the visitor
          // compares against "#t".
          String parentTypeRef = "#/types/" + typeDescriptor.get("name").getValue();
          transientPropertyPruningDescriptors.add(new TransientPropertyPruningDescriptor(parentTypeRef, propertyDescriptorKey, i));
        }
      }
    }
    return transientPropertyPruningDescriptors;
  }

  private void setTransientPropertyDescriptorChoices(Value stateValue, List<TransientPropertyPruningDescriptor> transientPropertyPruningDescriptors) {
    Mapper<Object, Context<Object>> propertyStateMapper = valueMapperFactory.createPropertyStateMapper(false);
    PopulateTransientChoiceValuesVisitor visitor = new PopulateTransientChoiceValuesVisitor(transientPropertyPruningDescriptors);
    VisitorConfiguration<Object, UntrimmableContext<Object>> visitorConfiguration =
            new VisitorConfiguration(PropertyStateHandler.class, new UntrimmableContext<>(), visitor);
    propertyStateMapper.transform(stateValue, visitorConfiguration);
  }

  /**
   * Descriptors are applied one by one, each select reading the typesValue returned by the
   * previous insert.
   */
  private Value pruneTypesWithTransientChoices(Session session, Value typesValue, List<TransientPropertyPruningDescriptor> transientPropertyPruningDescriptors) {
    for (TransientPropertyPruningDescriptor transientPropertyPruningDescriptor : transientPropertyPruningDescriptors) {
      Value[] choicesIndex = transientPropertyPruningDescriptor.getChoicesIndex();
      Value unprunedChoicesAsValue = typesValue.select(choicesIndex, session);
      Dictionary[] unprunedChoices = Type.LIST_OF_DICTIONARY.cast(unprunedChoicesAsValue, session).getValue();
      // A property whose choices cast to null gets an empty list written back.
      if (unprunedChoices == null) {
        unprunedChoices = new Dictionary[0];
      }
      Value<Dictionary[]> prunedChoices = getPrunedChoices(transientPropertyPruningDescriptor.getChoices(), unprunedChoices);
      typesValue = typesValue.insert(choicesIndex, prunedChoices, session);
    }
    return typesValue;
  }

  private Value<Dictionary[]> getPrunedChoices(Set<String> choicesToRetain, Dictionary[] unprunedChoices) {
    // Keeps the original order and drops any choice whose value was not recorded; choices A, B, C
    // with recorded {B} give [B], and a property with no recorded value loses all its choices.
    return Type.LIST_OF_DICTIONARY.valueOf(
            Arrays.stream(unprunedChoices)
                    .filter(choice -> choicesToRetain.contains(choice.get("value").getValue()))
                    .toArray(Dictionary[]::new)
    );
  }

  private boolean isTransient(Dictionary property) {
    Value isTransientAsValue = (Value) property.get("hasTransientChoices");
    // A missing flag, or any value other than the boolean-true constant, means not transient.
    return isTransientAsValue != null && Constants.BOOLEAN_TRUE.equals(isTransientAsValue.getValue());
  }

  private boolean isNullOrNonDictionary(Value dictionaryValue) {
    // True for a missing entry, a null value, or a value whose type is not a dictionary.
    return dictionaryValue == null || dictionaryValue.isNull() || !Type.isType(dictionaryValue.getType(), Type.DICTIONARY);
  }
}
