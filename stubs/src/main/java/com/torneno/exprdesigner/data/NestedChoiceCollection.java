// Stand-in for the platform: a tree of nested choices (the expression designer's pickers) and its
// value: a dictionary per choice with id, label, selectionLabel, selectable and nestedChoices.
package com.torneno.exprdesigner.data;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.type.cdt.NestedChoice;

import java.util.List;

public class NestedChoiceCollection {
  private final NestedChoice root;

  public NestedChoiceCollection(NestedChoice root) {
    this.root = root;
  }

  public NestedChoice getRoot() {
    return root;
  }

  public Value toValue() {
    return toValue(root);
  }

  private static Value toValue(NestedChoice choice) {
    List<NestedChoice> children = choice.getNestedChoices();
    Value[] nested = children == null ? new Value[0] : children.stream().map(NestedChoiceCollection::toValue).toArray(Value[]::new);
    return FluentDictionary.create()
        .put("id", choice.getId() == null ? Type.NULL.nullValue() : API.typedValueToValue(choice.getId()))
        .put("label", Type.STRING.valueOf(choice.getLabel()))
        .put("selectionLabel", Type.STRING.valueOf(choice.getSelectionLabel()))
        .put("selectable", Boolean.TRUE.equals(choice.getSelectable()) ? Value.TRUE : Value.FALSE)
        .put("nestedChoices", Value.valueOf(nested))
        .toValue();
  }
}
