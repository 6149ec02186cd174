// Stand-in for the platform: list operations of the expression language.
package com.torneno.core;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class Data {
  private Data() {
  }

  /**
   * The list with the value appended: a list value's items one by one, any other value as one
   * item. The result keeps the list's type where every item has it, else it is a list of Any Type.
   */
  public static Value append(Value list, Value value, Session session) {
    Value first = Devariant.devariant(list);
    Value second = Devariant.devariant(value);
    List<Value> items = new ArrayList<>();
    addItems(items, first);
    addItems(items, second);
    Type listType = first != null && first.getType().isListType() ? first.getType() : Type.LIST_OF_VARIANT;
    boolean same = listType != Type.LIST_OF_VARIANT;
    for (Value item : items) {
      same &= item.getType().equals(listType.typeOf());
    }
    if (same) {
      return listType.valueOf(items);
    }
    Variant[] variants = new Variant[items.size()];
    for (int i = 0; i < variants.length; i++) {
      variants[i] = new Variant(items.get(i));
    }
    return Type.LIST_OF_VARIANT.valueOf(variants);
  }

  private static void addItems(List<Value> items, Value v) {
    if (v == null || v.getValue() == null) {
      return;
    }
    if (v.getType().isListType()) {
      Type elementType = v.getType().typeOf();
      for (Object item : (Object[]) v.getValue()) {
        items.add(elementType == Type.VARIANT ? Devariant.devariant((Value) item) : new Value(elementType, item));
      }
    } else {
      items.add(v);
    }
  }
}
