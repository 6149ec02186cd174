/*
 * Builds property state trees for configuration types: default states made from type descriptors,
 * and states rebuilt from an earlier state so they match a local type's current properties. The
 * generator holds a fixed set of local type descriptors with unique names, and consults it
 * whenever a type reference points to a local type. generateFromExistingState merges old and new:
 * each key from the descriptor or the old map is either cloned from the old state when it still
 * fits, or regenerated with a default. Defaults recurse through getDefaultState and
 * generateDefaultValue, descending into nested local types and producing empty lists and
 * system-type defaults.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import static com.talsatra.connectedsystems.templateframework.sdk.configuration.DomainSpecificLanguage.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generates default property states for types and rebuilds existing states against a local type descriptor.
 */
public class StateGenerator {

  /**
   * Descriptors that local type references resolve against; names are checked for uniqueness at
   * construction, so a lookup by reference can match at most one.
   */
  private final Collection<LocalTypeDescriptor> localTypeDescriptors;


  /**
   * Wraps the varargs array as a fixed-size list view and delegates to the collection constructor.
   */
  public StateGenerator(LocalTypeDescriptor... localTypeDescriptors) {
    this(Arrays.asList(localTypeDescriptors));
  }

  public StateGenerator(Collection<LocalTypeDescriptor> localTypeDescriptors) {
    validateLocalTypeNames(localTypeDescriptors);
    this.localTypeDescriptors = Objects.requireNonNull(localTypeDescriptors);
  }

  /**
   * Compares the count of distinct names with the count of descriptors; for example, descriptors
   * named A, B, A give a set of size 2, which is less than 3, so an IllegalStateException is
   * thrown.
   */
  private void validateLocalTypeNames(Collection<LocalTypeDescriptor> localTypeDescriptors) {
    Set<String> localTypeNames = localTypeDescriptors.stream()
        .map(localTypeDescriptor -> localTypeDescriptor.getName())
        .collect(Collectors.toSet());

    if (localTypeNames.size() < localTypeDescriptors.size()) {
      throw new IllegalStateException(
          "State Generator cannot have multiple localTypeDescriptors with the same name");
    }
  }

  /**
   * Looks up the old sub-state at the path, then rebuilds it; if the path yields null, the
   * overload below generates a default state instead.
   */
  public PropertyState generateFromExistingState(LocalTypeDescriptor localTypeDescriptor, PropertyState oldRootState, PropertyPath path) {
    PropertyState oldState = oldRootState.getPropertyStateAtPath(path);

    return generateFromExistingState(localTypeDescriptor, oldState);
  }

  /**
   * A null state gets a default, an expression state is copied unchanged, and a non-map value is
   * discarded for a default; only map values are merged key by key.
   */
  public PropertyState generateFromExistingState(LocalTypeDescriptor localTypeDescriptor, PropertyState stateToCast) {
    if (stateToCast == null) {
      return generateDefaultState(localTypeDescriptor);
    }

    if (stateToCast.isExpression()) {
      return clone(stateToCast);
    }

    if (!(stateToCast.getValue() instanceof Map)) {
      return generateDefaultState(localTypeDescriptor);
    }

    // Unchecked cast; the map supplies the keys, while each entry is read back as a PropertyState
    // through getPropertyStateAtPath.
    Map<String, Object> oldStateMap = (Map<String, Object>) stateToCast.getValue();

    // The union keeps keys that are only in the old state, so properties the descriptor no longer
    // defines survive as clones.
    Set<String> allKeys = getStateKeysToMaintain(localTypeDescriptor, oldStateMap);
    Map<String, PropertyState> stateMap = new HashMap<>();

    for (String key : allKeys) {
      Optional<PropertyDescriptor> optionalPropertyDescriptor = localTypeDescriptor.getProperty(key);

      if (oldStateMap.containsKey(key)) {
        PropertyPath pathToProperty = new PropertyPath(key);
        PropertyState oldPropertyState = stateToCast.getPropertyStateAtPath(pathToProperty);

        // Keeps the old property when the descriptor no longer defines the key, or when
        // shouldKeepOldState accepts it; otherwise it regenerates it. If the key is not in the
        // descriptor and its old state is null, generateProperty adds nothing and the key is
        // dropped.
        if (oldPropertyState != null && (!optionalPropertyDescriptor.isPresent() || shouldKeepOldState(optionalPropertyDescriptor.get(), oldPropertyState))) {
          stateMap.put(key, clone(oldPropertyState));
        } else {
          generateProperty(stateMap, optionalPropertyDescriptor);
        }
      } else {
        // the property is defined by the descriptor but missing from the old state
        generateProperty(stateMap, optionalPropertyDescriptor);
      }
    }

    // The result is typed as the local type and carries the old root's errors alongside the merged
    // entries.
    return toPropertyState(TypeReference.from(localTypeDescriptor), stateMap, stateToCast.getErrors());
  }

  /**
   * Level 0 marks the root of the generated state.
   */
  public PropertyState generateDefaultState(TypeReference typeRef) {
    Object stateValue = generateDefaultValue(typeRef, 0);
    return toPropertyState(typeRef, stateValue);
  }

  public PropertyState generateDefaultState(LocalTypeDescriptor typeDescriptor) {
    return generateDefaultState(TypeReference.from(typeDescriptor));
  }

  /**
   * LinkedHashSet puts descriptor keys first in their given order, then keys found only in the old
   * state, with no duplicates; protected so subclasses can change which keys survive.
   */
  protected Set<String> getStateKeysToMaintain(LocalTypeDescriptor localTypeDescriptor, Map<String, Object> oldStateMap) {
    Set<String> allKeys = new LinkedHashSet<>();
    allKeys.addAll(localTypeDescriptor.getPropertyKeys());
    allKeys.addAll(oldStateMap.keySet());

    return allKeys;
  }

  /**
   * An empty Optional adds no entry; otherwise a default state is stored at level 1 under the
   * descriptor's own key.
   */
  private void generateProperty(Map<String, PropertyState> stateMap, Optional<PropertyDescriptor> optionalPropertyDescriptor) {
    optionalPropertyDescriptor.ifPresent(p -> {
      PropertyState state = stateMap.put(p.getKey(), getDefaultState(p, 1));
    });
  }

  /**
   * Example: an old STRING state for a STRING property with an EXPRESSION display hint fails the
   * second test, so it is kept only if it is itself an expression and the property is
   * expressionable; otherwise it is regenerated.
   */
  private boolean shouldKeepOldState(PropertyDescriptor propertyDescriptor, PropertyState oldPropertyState) {
    return (oldPropertyState.isExpression() && propertyDescriptor.isExpressionable()) || (oldPropertyState.getType().equals(propertyDescriptor.getTypeRef()) && !DisplayHint.EXPRESSION.equals(propertyDescriptor.getDisplayHint()));
  }

  /**
   * Builds a fresh state from state() carrying the same type, errors and value.
   */
  private PropertyState clone(PropertyState state) {
    return state().setType(state.getType())
        .addErrors(state.getErrors())
        .setValue(state.getValue());
  }

  /**
   * Each property maps to its default state one level deeper; Collectors.toMap throws
   * IllegalStateException if two properties share a key.
   */
  private Map<String, PropertyState> generateDefaultValue(LocalTypeDescriptor localTypeDescriptor, int level) {
    Map<String, PropertyState> stateMap = localTypeDescriptor.getProperties().stream()
        .collect(Collectors.toMap(PropertyDescriptor::getKey, p -> getDefaultState(p, level + 1)));

    return stateMap;
  }

  /**
   * The default value of a type at the given nesting level (0 for the state being generated, one
   * more for each local type entered). An EXPRESSION value defaults to the empty expression token,
   * since expressions reach a running template as tokens.
   */
  protected Object generateDefaultValue(TypeReference typeReference, int level) {
    if (typeReference.isLocalType()) {
      // getLocalTypeDescriptor throws NoSuchElementException when the reference names a local type
      // this generator does not hold.
      LocalTypeDescriptor localTypeDescriptor = getLocalTypeDescriptor(typeReference);
      return generateDefaultValue(localTypeDescriptor, level);
    } else if (typeReference.isListType()) {
      // Lists default to a new empty mutable list whatever their item type.
      return generateDefaultListValue();
    } else if (typeReference.isSystemType()) {
      // The reference text is used as the enum constant name.
      SystemType systemType = SystemType.valueOf(typeReference.toString());
      if (systemType == SystemType.EXPRESSION) {
        return Expression.emptyExpression();
      }
      return systemType.getDefault();
    } else {
      // Reached only for references that are neither local, list nor system types.
      throw new IllegalStateException("Generating default value for type '" + typeReference.toString() + "' is not implemented.");
    }
  }

  private List<Object> generateDefaultListValue() {
    List<Object> list = new ArrayList<Object>();

    return list;
  }

  /**
   * The level is passed through to generateDefaultValue so nested local types are generated one
   * level deeper.
   */
  private PropertyState getDefaultState(PropertyDescriptor propertyDescriptor, int level) {
    Object state;
    TypeReference typeRef;

    // An EXPRESSION display hint overrides the declared type, so the state is typed EXPRESSION
    // with the EXPRESSION default.
    if (DisplayHint.EXPRESSION.equals(propertyDescriptor.getDisplayHint())) {
      state = generateDefaultValue(TypeReference.from(SystemType.EXPRESSION), level);
      typeRef = TypeReference.from(SystemType.EXPRESSION);
    } else {
      state = generateDefaultValue(propertyDescriptor.getTypeRef(), level);
      typeRef = propertyDescriptor.getTypeRef();
    }

    return getPropertyState(typeRef, state);
  }

  private PropertyState getPropertyState(TypeReference typeRef, Object propertyValue) {
    return state().setType(typeRef)
        .setValue(propertyValue);
  }

  /**
   * Root defaults carry no errors, so an empty set is used.
   */
  private PropertyState toPropertyState(TypeReference typeRef, Object value) {
    return toPropertyState(typeRef, value, Collections.emptySet());
  }

  /**
   * setErrors is used here, while clone uses addErrors.
   */
  private PropertyState toPropertyState(TypeReference typeRef, Object value, Collection<String> errors) {
    return state().setType(typeRef)
        .setValue(value)
        .setErrors(errors);
  }

  /**
   * Builds a reference from each descriptor (the local-type prefix plus its name) and takes the
   * first equal one.
   */
  private LocalTypeDescriptor getLocalTypeDescriptor(TypeReference typeReference) {
    return localTypeDescriptors.stream().filter(td -> TypeReference.from(td).equals(typeReference)).findFirst().get();
  }
}
