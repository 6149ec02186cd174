// Stand-in for the platform: which objects an object query looks at (by type or by reference).
package com.torneno.object.selector;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Select {

  /** Whether an object (its properties by parameter name) is one of those selected. */
  public abstract boolean selects(Map<String, Object> properties);

  /**
   * The selectors of label/value records: label "type" selects the types its values name, label
   * "uuid" the objects of those uuids.
   */
  public static List<Select> getSelector(FieldAddressable[] records) {
    List<Select> selectors = new ArrayList<>();
    for (FieldAddressable record : records) {
      String label = (String) record.getAtKey("label");
      for (Variant variant : (Variant[]) record.getAtKey("value")) {
        Object value = Devariant.devariant(variant).getValue();
        if ("type".equals(label)) {
          selectors.add(new SelectType(value instanceof Type ? ((Type<?>) value).getTypeId() : ((Number) value).longValue()));
        } else if ("uuid".equals(label)) {
          selectors.add(new SelectId(null, (String) value));
        } else {
          throw new IllegalArgumentException("No selector for " + label);
        }
      }
    }
    return selectors;
  }
}
