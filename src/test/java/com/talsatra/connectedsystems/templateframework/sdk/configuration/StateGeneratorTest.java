/*
 * Pins down how StateGenerator builds a default state for a local type and how it casts an older
 * state onto that type. The generator knows Root and Address, and Root has one property of each
 * kind checked here. The two tests fix the default value for each kind and the rules for keeping,
 * resetting and carrying over old values.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StateGeneratorTest {

  private final LocalTypeDescriptor address = LocalTypeDescriptor.builder().name("Address")
      .properties(TextPropertyDescriptor.builder().key("city").build())
      .build();

  private final LocalTypeDescriptor root = LocalTypeDescriptor.builder().name("Root")
      .properties(
          TextPropertyDescriptor.builder().key("name").build(),
          BooleanPropertyDescriptor.builder().key("active").build(),
          IntegerPropertyDescriptor.builder().key("count").build(),
          TextPropertyDescriptor.builder().key("query").displayHint(DisplayHint.EXPRESSION).isExpressionable(true).build(),
          ListTypePropertyDescriptor.builder().key("tags").itemType(SystemType.STRING).build(),
          LocalTypePropertyDescriptor.builder().key("address").type(address).build())
      .build();

  /**
   * Both local types are registered so that the nested address property can be expanded.
   */
  private final StateGenerator generator = new StateGenerator(root, address);

  @Test
  void defaultStateOfLocalType() {
    // Traced from the asserts: text gives "", boolean gives false, integer gives null and a list
    // gives an empty list. An expressionable text with the expression hint gets the shared empty
    // Expression. The local-type property gets Address's own default state.
    PropertyState state = generator.generateDefaultState(root);

    assertEquals(TypeReference.from(root), state.getType());
    assertEquals("", state.getValueAtPath(new PropertyPath("name")));
    assertEquals(false, state.getValueAtPath(new PropertyPath("active")));
    assertNull(state.getValueAtPath(new PropertyPath("count")));
    PropertyState query = state.getPropertyStateAtPath(new PropertyPath("query"));
    assertTrue(query.isExpression());
    assertSame(Expression.emptyExpression(), query.getValue());
    assertEquals(List.of(), state.getValueAtPath(new PropertyPath("tags")));
    assertEquals(TypeReference.from(address), state.getPropertyStateAtPath(new PropertyPath("address")).getType());
    assertEquals("", state.getValueAtPath(new PropertyPath("address", "city")));
  }

  @Test
  void castingOldStateKeepsMatchingValuesAndResetsTheRest() {
    // The old values cover four cases: a matching type, a wrong type (text under an integer key),
    // an expression, and a key that Root no longer declares.
    Map<String, PropertyState> oldValues = new HashMap<>();
    oldValues.put("name", DomainSpecificLanguage.state().setType(SystemType.STRING).setValue("kept"));
    oldValues.put("count", DomainSpecificLanguage.state().setType(SystemType.STRING).setValue("was text"));
    oldValues.put("query", DomainSpecificLanguage.state().setType(SystemType.EXPRESSION).setValue(Expression.create(3)));
    oldValues.put("removed", DomainSpecificLanguage.state().setType(SystemType.STRING).setValue("old key"));
    PropertyState oldState = DomainSpecificLanguage.state().setType(TypeReference.from(root)).setValue(oldValues)
        .setError("root error");

    PropertyState cast = generator.generateFromExistingState(root, oldState);

    assertEquals("kept", cast.getValueAtPath(new PropertyPath("name")));
    // The text under count is not converted: it is reset to null and retyped to INTEGER.
    assertNull(cast.getValueAtPath(new PropertyPath("count")));
    assertEquals(TypeReference.from(SystemType.INTEGER), cast.getPropertyStateAtPath(new PropertyPath("count")).getType());
    // The expression value is kept, compared through getId.
    assertEquals(Expression.create(3).getId(), ((Expression) cast.getValueAtPath(new PropertyPath("query"))).getId());
    // active had no old value, so it gets its default of false.
    assertEquals(false, cast.getValueAtPath(new PropertyPath("active")));
    // A key that Root does not declare survives the cast with its value.
    assertEquals("old key", cast.getValueAtPath(new PropertyPath("removed")));
    // The root's own error is carried over to the cast state.
    assertEquals(List.of("root error"), cast.getErrors());
  }
}
