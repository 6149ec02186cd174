/*
 * Exercises path-based reads and writes on a nested PropertyState tree: a root record holding a
 * list of Address records.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PropertyStateTest {

  private PropertyState text(String value) {
    return DomainSpecificLanguage.state().setType(SystemType.STRING).setValue(value);
  }

  /**
   * Builds Root, then addresses (a list of Address), then one item, then city "Lyon". The list
   * type is written as LIST, a backtick, then the item type reference.
   */
  private PropertyState rootWithListOfRecords() {
    Map<String, PropertyState> item = new LinkedHashMap<>();
    item.put("city", text("Lyon"));
    List<PropertyState> items = new ArrayList<>();
    items.add(DomainSpecificLanguage.state().setType(TypeReference.parse("#/types/Address")).setValue(item));
    Map<String, PropertyState> root = new LinkedHashMap<>();
    root.put("addresses", DomainSpecificLanguage.state().setType(TypeReference.parse("LIST`#/types/Address")).setValue(items));
    return DomainSpecificLanguage.state().setType(TypeReference.parse("#/types/Root")).setValue(root);
  }

  @Test
  void readsAndWritesValueAtPath() {
    PropertyState root = rootWithListOfRecords();
    // A path mixes keys and list indexes: key addresses, index 0, key city.
    PropertyPath city = new PropertyPath("addresses").addSegment(0).addSegment("city");

    assertEquals("Lyon", root.getValueAtPath(city));
    // Both setters return the state, so the writes chain, and both act on the same nested leaf.
    root.setValueAtPath(city, "Nantes").setErrorsAtPath(city, List.of("bad city"));

    assertEquals("Nantes", root.getValueAtPath(city));
    assertEquals(List.of("bad city"), root.getPropertyStateAtPath(city).getErrors());
  }

  @Test
  void missingPathReadsNullAndCannotBeWritten() {
    PropertyState root = rootWithListOfRecords();
    // Index 1 is out of range because the list holds a single item.
    PropertyPath outOfRange = new PropertyPath("addresses", 1, "city");

    assertNull(root.getValueAtPath(outOfRange));
    assertNull(root.getValueAtPath(new PropertyPath("nothing")));
    // Reading a missing path gives null, but writing one throws IllegalArgumentException instead
    // of creating the path.
    assertThrows(IllegalArgumentException.class, () -> root.setValueAtPath(outOfRange, "x"));
  }
}
