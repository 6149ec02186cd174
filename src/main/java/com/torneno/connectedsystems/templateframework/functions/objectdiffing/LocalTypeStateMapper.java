/*
 * Turns the state of one local-type property into an ordered list of diff configuration
 * dictionaries, with at most one per inner property, or two for a key that has a "#RHS_VALUE"
 * companion. map reads the enclosing property's map of inner PropertyStates from the context and
 * merges the property key order of the left and right type descriptors. For each key it builds
 * either a nested local-type entry (a handler plus an extended field path) or a system-type entry
 * built by SystemTypeConfigurationMapper. One DiffConfigurationMapperContext is shared by all
 * steps: its property state and expression handler are set before each inner entry is built, and
 * its field path is changed and then restored around each system-type entry.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LocalTypeStateMapper {
  private final SystemTypeConfigurationMapper systemTypeConfigurationMapper;
  private final DiffConfigurationDescriptorServant diffConfigurationDescriptorServant;

  public LocalTypeStateMapper(
      SystemTypeConfigurationMapper systemTypeConfigurationMapper,
      DiffConfigurationDescriptorServant diffConfigurationDescriptorServant) {
    this.systemTypeConfigurationMapper = systemTypeConfigurationMapper;
    this.diffConfigurationDescriptorServant = diffConfigurationDescriptorServant;
  }

  /**
   * Expects the context's property state to hold a map from inner key to PropertyState, and throws
   * IllegalStateException otherwise. Keys with no state, or with a state that is neither local nor
   * system typed, produce no entry. The result can therefore be shorter than the merged key list,
   * and it can be empty.
   */
  public List<ImmutableDictionary> map(
      LocalTypeDescriptor localTypeDescriptor, DiffConfigurationMapperContext mapperContext) {
    Map<String, Value> configurationMap = new HashMap<String, Value>();
    Object localTypeValue = mapperContext.getPropertyState().getValue();
    if (!(localTypeValue instanceof Map)) {
      throw new IllegalStateException();
    }

    List<String> fieldPath = mapperContext.getFieldPath();
    // Takes the second-to-last field path entry as the enclosing property's key, e.g. ["root",
    // "address", "x"] gives "address"; a path with fewer than two entries fails with
    // IndexOutOfBoundsException.
    String localTypePropertyDescriptorKey = fieldPath.get(fieldPath.size() - 2);
    addLabelToConfigurationMap(configurationMap, localTypePropertyDescriptorKey, mapperContext);

    String typeName = mapperContext.getPropertyState().getType().getUnqualifiedTypeName();
    // A type name missing from one side's type map falls back to this placeholder, which is built
    // with only a name, so both sides have a descriptor to read property keys from.
    LocalTypeDescriptor placeholder = LocalTypeDescriptor.builder().name("temp").build();
    LocalTypeDescriptor leftType =
        (LocalTypeDescriptor) mapperContext.getLeftTypes().getOrDefault(typeName, placeholder);
    LocalTypeDescriptor rightType =
        (LocalTypeDescriptor) mapperContext.getRightTypes().getOrDefault(typeName, placeholder);

    List<String> orderedPropertyKeys = getOrderedPropertyKeys(leftType, rightType);

    Map<String, PropertyState> propertyStateValue = (Map<String, PropertyState>) localTypeValue;
    List<ImmutableDictionary> contents = new ArrayList<>();
    for (String propertyKey : orderedPropertyKeys) {
      //  check to see if key has expressionables with the "#RHS_VALUE" appended
      if (isLocalTypeWithExpressionableVersion(propertyKey, propertyStateValue)) {
        // append right side version
        ImmutableDictionary rightSideDict =
            handleLocalTypeWithExpressionableVersion(
                propertyStateValue, leftType, rightType, propertyKey, mapperContext, true);
        // A key with a "#RHS_VALUE" companion yields two entries, the right-side one first.
        addToContentsIfNotNull(contents, rightSideDict);

        // then append left side version
        ImmutableDictionary leftSideDict =
            handleLocalTypeWithExpressionableVersion(
                propertyStateValue, leftType, rightType, propertyKey, mapperContext, false);
        addToContentsIfNotNull(contents, leftSideDict);
      } else {
        PropertyState innerState = propertyStateValue.get(propertyKey);
        // Plain keys are built with the basic text handler.
        mapperContext.withExpressionHandler(
            ExpressionHandlerMapper.ExpressionHandler.BASIC_TEXT_HANDLER);
        ImmutableDictionary innerDict =
            getInnerTypeDictionary(leftType, rightType, propertyKey, innerState, mapperContext);
        addToContentsIfNotNull(contents, innerDict);
      }
    }

    return contents;
  }

  private void addToContentsIfNotNull(
      List<ImmutableDictionary> contents, ImmutableDictionary immutableDictionary) {
    if (immutableDictionary != null) {
      contents.add(immutableDictionary);
    }
  }

  private boolean isLocalTypeWithExpressionableVersion(
      String propertyKey, Map<String, PropertyState> propertyStateValue) {
    return propertyStateValue.containsKey(propertyKey + "#RHS_VALUE");
  }

  /**
   * Builds one of the two entries for a key with a "#RHS_VALUE" companion. The right side reads
   * the companion's state with LEFT_SIDE_NULL, and the left side reads the plain key's state with
   * RIGHT_SIDE_NULL. In both cases the plain key is the property key passed on.
   */
  private ImmutableDictionary handleLocalTypeWithExpressionableVersion(
      Map<String, PropertyState> propertyStateValue,
      LocalTypeDescriptor leftType,
      LocalTypeDescriptor rightType,
      String propertyKey,
      DiffConfigurationMapperContext mapperContext,
      boolean isRightSide) {
    String stateKey = isRightSide ? propertyKey + "#RHS_VALUE" : propertyKey;
    ExpressionHandlerMapper.ExpressionHandler enumValue =
        isRightSide
            ? ExpressionHandlerMapper.ExpressionHandler.LEFT_SIDE_NULL
            : ExpressionHandlerMapper.ExpressionHandler.RIGHT_SIDE_NULL;
    PropertyState innerState = propertyStateValue.get(stateKey);
    mapperContext = mapperContext.withExpressionHandler(enumValue);
    return getInnerTypeDictionary(rightType, leftType, propertyKey, innerState, mapperContext);
  }

  /**
   * Points the context at innerState and dispatches on its type. Local types become a nested
   * handler entry. System types look up their PropertyDescriptor from both type descriptors and go
   * through SystemTypeConfigurationMapper. Returns null for a null state or any other type, and
   * the caller drops it.
   */
  private ImmutableDictionary getInnerTypeDictionary(
      LocalTypeDescriptor leftType,
      LocalTypeDescriptor rightType,
      String propertyKey,
      PropertyState innerState,
      DiffConfigurationMapperContext mapperContext) {
    if (innerState != null) {
      mapperContext.withPropertyState(innerState);
      if (innerState.getType().isLocalType()) {
        return handleInnerLocalType(propertyKey, mapperContext);
      } else if (innerState.getType().isSystemType()) {
        PropertyDescriptor systemTypePropertyDescriptor =
            diffConfigurationDescriptorServant.getSystemTypePropertyDescriptor(
                leftType, rightType, propertyKey);
        return handleInnerSystemType(systemTypePropertyDescriptor, mapperContext);
      }
    }

    return null;
  }

  /**
   * Starts from the right-side key order and inserts each left-only key directly after the key
   * that precedes it on the left side; the first left key goes to the front if the right side
   * lacks it. Each left predecessor is by then present, so indexOf never returns -1. Example:
   * right [a, c] and left [b, a, d] give [b, a, c], then d is placed after a, giving [b, a, d, c].
   */
  private List<String> getOrderedPropertyKeys(
      LocalTypeDescriptor leftType, LocalTypeDescriptor rightType) {
    // use current local type to determine order of properties
    List<String> rightPropertyKeys = getPropertyKeys(rightType);
    List<String> leftPropertyKeys = getPropertyKeys(leftType);
    ArrayList<String> orderedPropertyKeys = new ArrayList<>(rightPropertyKeys);

    // With no left keys the right-side order is returned as is, which also guards the get(0)
    // below.
    if (leftPropertyKeys.size() == 0) {
      return orderedPropertyKeys;
    }

    if (!orderedPropertyKeys.contains(leftPropertyKeys.get(0))) {
      // first left side property is missing from the right side, so put it at the front
      orderedPropertyKeys.add(0, leftPropertyKeys.get(0));
    }

    for (int i = 1; i < leftPropertyKeys.size(); i++) {
      String currentKey = leftPropertyKeys.get(i);
      if (!orderedPropertyKeys.contains(currentKey)) {
        int previousKeyIndex = orderedPropertyKeys.indexOf(leftPropertyKeys.get(i - 1));
        orderedPropertyKeys.add(previousKeyIndex + 1, currentKey);
      }
    }

    return orderedPropertyKeys;
  }

  /**
   * Resolves the label of the local-type property descriptor for the given key. A null or empty
   * label becomes a single space, and a missing descriptor yields a null label.
   */
  private void addLabelToConfigurationMap(
      Map<String, Value> configurationMap,
      String localTypePropertyDescriptorKey,
      DiffConfigurationMapperContext mapperContext) {
    String localTypeLabel =
        diffConfigurationDescriptorServant
            .getLocalTypePropertyDescriptor(localTypePropertyDescriptorKey, mapperContext)
            .map(
                descriptor ->
                    Strings.isNullOrEmpty(descriptor.getLabel()) ? " " : descriptor.getLabel())
            .orElse(null);
    configurationMap.put("labelLiteral", Type.STRING.valueOf(localTypeLabel));
  }

  /**
   * Builds a nested local-type entry from the local type handler function, the property's label
   * and the field path. The path is a copy of the context path with propertyKey appended, so the
   * context's own path list stays unchanged.
   */
  private ImmutableDictionary handleInnerLocalType(
      String propertyKey, DiffConfigurationMapperContext mapperContext) {
    // copy type path and append key
    List<String> innerFieldPath = new ArrayList<>(mapperContext.getFieldPath());
    innerFieldPath.add(propertyKey);

    Map<String, Value> innerLocalTypeConfigurationMap = new HashMap<String, Value>();
    innerLocalTypeConfigurationMap.put(
        "handler", DODFrameworkConstants.DOD_INTEG_LOCALTYPE_HANDLER_FN);
    innerLocalTypeConfigurationMap.put(
        "field", Type.LIST_OF_STRING.valueOf(innerFieldPath.toArray(new String[0])));
    addLabelToConfigurationMap(innerLocalTypeConfigurationMap, propertyKey, mapperContext);

    return ImmutableDictionary.of(innerLocalTypeConfigurationMap);
  }

  /**
   * Sets the context field path to the current path plus the property key and "#v" while
   * SystemTypeConfigurationMapper runs, because it reads the path from the context. The original
   * list is restored afterwards so sibling properties start from the same path. Example: path
   * ["p"] and key "name" give ["p", "name", "#v"] during the mapping.
   */
  private ImmutableDictionary handleInnerSystemType(
      PropertyDescriptor systemPropertyDescriptor, DiffConfigurationMapperContext mapperContext) {
    List<String> localTypeFieldPath = mapperContext.getFieldPath();

    List<String> innerFieldPath = new ArrayList<String>(localTypeFieldPath);
    innerFieldPath.add(systemPropertyDescriptor.getKey());
    innerFieldPath.add("#v");
    mapperContext.withFieldPath(innerFieldPath);

    Map<String, Value> systemTypeConfigurationMap =
        systemTypeConfigurationMapper.map(systemPropertyDescriptor, mapperContext);

    mapperContext.withFieldPath(localTypeFieldPath);

    return ImmutableDictionary.of(systemTypeConfigurationMap);
  }

  /**
   * Returns the keys in the descriptor's declaration order.
   */
  private List<String> getPropertyKeys(LocalTypeDescriptor type) {
    List<PropertyDescriptor> propertyDescriptors = type.getProperties();
    return propertyDescriptors.stream().map(PropertyDescriptor::getKey).collect(Collectors.toList());
  }
}
