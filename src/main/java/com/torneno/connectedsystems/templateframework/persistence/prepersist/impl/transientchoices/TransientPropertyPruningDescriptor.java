/*
 * Identifies one transient property by its parent type reference, property key and zero-based
 * position in the type's properties, and carries the set of choice values collected for it. The
 * visitor adds to the set, and the transformation reads it and uses getChoicesIndex to find the
 * choices list to replace. equals and hashCode use only the three identity fields.
 */
package com.torneno.connectedsystems.templateframework.persistence.prepersist.impl.transientchoices;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Describes the relative path and key of a property that has transient choices.
 */
public class TransientPropertyPruningDescriptor {

  private final String typeName;
  private final String key;
  /**
   * Zero-based position in the type's "properties" array.
   */
  private final Integer propertyDescriptorIndex;
  /**
   * Mutable and returned directly by getChoices, so callers add to it in place.
   */
  private final Set<String> choices;

  public TransientPropertyPruningDescriptor(String typeName, String key, Integer propertyDescriptorIndex) {
    this.typeName = typeName;
    this.key = key;
    this.propertyDescriptorIndex = propertyDescriptorIndex;
    this.choices = new HashSet<>();
  }

  public String getTypeName() {
    return typeName;
  }

  public String getKey() {
    return key;
  }

  /**
   * The type segment is the unqualified name that TypeReference parses out of typeName; with index
   * 0 the path is [name, "properties", 1, "choices"].
   */
  public Value[] getChoicesIndex() {
    // Path <type>.properties[index].choices; the index is 1-based
    return new Value[]{
            Type.STRING.valueOf(TypeReference.parse(typeName).getUnqualifiedTypeName()),
            Type.STRING.valueOf("properties"),
            Type.INTEGER.valueOf(propertyDescriptorIndex + 1),
            Type.STRING.valueOf("choices")
    };
  }

  public Set<String> getChoices() {
    return choices;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    TransientPropertyPruningDescriptor that = (TransientPropertyPruningDescriptor) o;
    // Collected choices are excluded, so two descriptors with different choice sets can still be
    // equal.
    return typeName.equals(that.typeName) && key.equals(that.key) && propertyDescriptorIndex.equals(that.propertyDescriptorIndex);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeName, key, propertyDescriptorIndex);
  }
}
