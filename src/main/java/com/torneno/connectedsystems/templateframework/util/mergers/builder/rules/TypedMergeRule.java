package com.torneno.connectedsystems.templateframework.util.mergers.builder.rules;

import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeStrategy;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.Selector;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A MergeRule that applies to any input values on which the given merge strategy will apply. This is useful when,
 * regardless of the location of the input object in the backing JSON object, if the input value if of a specific
 * type, we always wish to perform a specific merge.
 */
public class TypedMergeRule extends ComposedMergeRule {
  /**
   * Constructs a TypedMergeRule from the given Type and MergeStrategy.  Whenever the lhs and rhs both have the given
   * type, the rule will be applied.
   *
   * @param type          the type of values for which this rule applies
   * @param mergeStrategy the MergeStrategy to use to merge the values if the rule applies
   */
  public TypedMergeRule(Type type, MergeStrategy mergeStrategy) {
    super(createSelectorFor(type), mergeStrategy);
  }

  @Override
  public TypeSelector getSelector() {
    // This cast cannot fail, because the constructor always passes in the TypeSelector built by
    // createSelectorFor.
    return (TypeSelector) super.getSelector();
  }

  /**
   * Gets the Type for which the TypedMergeRule will apply, assuming both the lhs and rhs are of the given type.
   *
   * @return the Type for which this rule applies.
   */
  public Type getType() {
    return getSelector().getType();
  }

  /**
   * This is static so it can be called inside the super(...) argument list, before the instance
   * exists.
   */
  private static Selector createSelectorFor(Type type) {
    return new TypeSelector(type);
  }

  /**
   * A Selector implementation that matches when both the lhs and rhs are of the given type.
   */
  public static class TypeSelector implements Selector {
    private final Type type;

    /**
     * Constructs a TypeSelector with the given type.
     *
     * @param type the type to use in the selector
     */
    public TypeSelector(Type type) {
      this.type = type;
    }

    /**
     * Gets the Type used by this selector.
     *
     * @return the Type used by this selector.
     */
    public Type getType() {
      return type;
    }

    @Override
    public boolean matches(
      Value lhs, Value rhs,
      MergeContext context) {
      // Both sides must have exactly this type by equals, and a null Value reference throws here.
      // Unlike MapSelector, this does not unwrap variants, so a variant holding this type does not
      // match.
      return lhs.getType().equals(type) && rhs.getType().equals(type);
    }
  }
}
