/*
 * Checks how type references are named and parsed: local types sit under the #/types/ stem, and
 * system types parse from their names.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TypeReferenceTest {

  @Test
  void localTypeIsNamedUnderTheTypesStem() {
    TypeReference local = TypeReference.from(LocalTypeDescriptor.builder().name("Address").build());

    assertEquals(TypeReference.parse("#/types/Address"), local);
    assertTrue(local.isLocalType());
    assertFalse(local.isSystemType());
    assertEquals("Address", local.getUnqualifiedTypeName());
    // A stem with no type name after it is rejected, and asking a non-list type for its item type
    // throws.
    assertThrows(IllegalArgumentException.class, () -> TypeReference.parse("#/types/"));
    assertThrows(IllegalArgumentException.class, () -> TypeReference.parse("STRING").getListItemType());
  }

  @Test
  void systemTypeNameInLowerCaseGivesItsSystemType() {
    // A lower-case system type name still maps to its SystemType.
    assertEquals(SystemType.STRING, TypeReference.parse("string").toSystemType());
  }
}
