/*
 * Starts a Spring context with the platform beans and the transformation config once for the class
 * and takes Convert from it. Descriptors built on ROOT, which has a text name, an integer count
 * and a nested ADDRESS, are converted between Java, UI and stored forms. Each conversion is chosen
 * by a from…to… pair before convertConfigurationDescriptor. The tests check that a round trip
 * keeps values, that a soft cast onto a changed type keeps, blanks or drops properties, and the
 * text of the expression generated for a local type.
 */
package com.torneno.connectedsystems.templateframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.torneno.connectedsystems.templateframework.functions.GenerateExpressionForConnectedSystemTypeFunction;
import com.torneno.connectedsystems.templateframework.generate.CommentFactory;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.visitor.softcast.SoftCastIntegrationFunction;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.host.PlatformBeansConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TemplateFrameworkTransformationsTest {

  /**
   * Nested local type with a single text property, city.
   */
  private static final LocalTypeDescriptor ADDRESS = LocalTypeDescriptor.builder().name("Address")
      .properties(TextPropertyDescriptor.builder().key("city").build())
      .build();
  /**
   * Root type used by the round trip and as the old type of the soft cast.
   */
  private static final LocalTypeDescriptor ROOT = LocalTypeDescriptor.builder().name("Root")
      .properties(
          TextPropertyDescriptor.builder().key("name").build(),
          IntegerPropertyDescriptor.builder().key("count").build(),
          LocalTypePropertyDescriptor.builder().key("address").type(ADDRESS).build())
      .build();

  /**
   * Static, so one context serves every test; closeContext closes it after the last one.
   */
  private static AnnotationConfigApplicationContext context;
  private static Convert convert;

  @BeforeAll
  static void startContext() {
    context = new AnnotationConfigApplicationContext();
    context.register(PlatformBeansConfig.class, ConnectedSystemTransformationSpringConfig.class);
    context.refresh();
    convert = context.getBean(Convert.class);
  }

  @AfterAll
  static void closeContext() {
    context.close();
  }

  private static ConfigurationDescriptor descriptor(String name, Integer count, String city) {
    // The default state is built with ADDRESS known, so the nested address object exists, then
    // three values are set by path; each setValueAtPath returns the state, which lets the calls
    // chain.
    PropertyState state = new StateGenerator(ROOT, ADDRESS).generateDefaultState(ROOT)
        .setValueAtPath(new PropertyPath("name"), name)
        .setValueAtPath(new PropertyPath("count"), count)
        .setValueAtPath(new PropertyPath("address", "city"), city);
    // Both types must be listed, since the root refers to ADDRESS.
    return ConfigurationDescriptor.builder().withTypes(ROOT, ADDRESS).withState(state).build();
  }

  @Test
  void uiFormToStoredFormAndBack() {
    Value<Dictionary> uiForm = convert.fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(descriptor("Ada", 3, "Oslo"));

    Value<Dictionary> storedForm = convert.fromUIForm().toStoredForm().convertConfigurationDescriptor(uiForm);
    // The stored form keeps the root object under its state key.
    Dictionary storedRoot = (Dictionary) storedForm.getValue().getValue("state").getValue();
    assertTrue(storedRoot.containsKey("#t"), "a stored local-type object carries its type under #t");

    // Back to the Java form to read the values that survived the trip.
    ConfigurationDescriptor back = convert.fromStoredForm().toJavaConfigurationForm().convertConfigurationDescriptor(storedForm);
    PropertyState root = back.getRootState();
    assertEquals("Ada", root.getValueAtPath(new PropertyPath("name")));
    // Count is read through Number, so any numeric type the round trip returns passes.
    assertEquals(3, ((Number) root.getValueAtPath(new PropertyPath("count"))).intValue());
    assertEquals("Oslo", root.getValueAtPath(new PropertyPath("address", "city")));
  }

  @Test
  void softCastKeepsOldValuesThatStillFitTheNewDescriptor() throws Exception {
    Value<Dictionary> oldUiForm = convert.fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(descriptor("Ada", 3, "Oslo"));
    // Same name Root, but count becomes text, address is gone and email is new.
    LocalTypeDescriptor newRoot = LocalTypeDescriptor.builder().name("Root")
        .properties(
            TextPropertyDescriptor.builder().key("name").build(),
            TextPropertyDescriptor.builder().key("count").build(),
            TextPropertyDescriptor.builder().key("email").build())
        .build();
    // Only newRoot is passed, since it refers to no other local type.
    PropertyState newState = new StateGenerator(newRoot).generateDefaultState(newRoot);
    Value<Dictionary> newUiForm = convert.fromJavaConfigurationForm().toUIForm()
        .convertConfigurationDescriptor(ConfigurationDescriptor.builder().withTypes(newRoot).withState(newState).build());

    // Casts the old UI form onto the new one; the evaluation path and context are null.
    Value cast = new SoftCastIntegrationFunction(convert).eval(null, new Value[] {oldUiForm, newUiForm}, null);

    // Converted to the Java form to read the cast values by path.
    PropertyState root = convert.fromUIForm().toJavaConfigurationForm().convertConfigurationDescriptor(cast).getRootState();
    assertEquals("Ada", root.getValueAtPath(new PropertyPath("name")));
    assertEquals("", root.getValueAtPath(new PropertyPath("count")), "an integer does not carry over into a text property");
    assertEquals("", root.getValueAtPath(new PropertyPath("email")));
    assertNull(root.getPropertyStateAtPath(new PropertyPath("address")), "a property the new type lacks is dropped");
  }

  @Test
  void expressionGeneratedForALocalType() throws Exception {
    // Hints the generator reads: a placeholder on name and a hidden secret.
    LocalTypeDescriptor withHints = LocalTypeDescriptor.builder().name("Root")
        .properties(
            TextPropertyDescriptor.builder().key("name").placeholder("Ada").build(),
            IntegerPropertyDescriptor.builder().key("count").build(),
            TextPropertyDescriptor.builder().key("secret").isHidden(true).build(),
            LocalTypePropertyDescriptor.builder().key("address").type(ADDRESS).build())
        .build();
    PropertyState state = new StateGenerator(withHints, ADDRESS).generateDefaultState(withHints);
    Value<Dictionary> uiForm = convert.fromJavaConfigurationForm().toUIForm()
        .convertConfigurationDescriptor(ConfigurationDescriptor.builder().withTypes(withHints, ADDRESS).withState(state).build());
    GenerateExpressionForConnectedSystemTypeFunction function = new GenerateExpressionForConnectedSystemTypeFunction(
        new CommentFactory(), convert, context.getBean(CstfTypeService.class));

    // The second argument names the type to generate for, as a #/types/ reference.
    Value expression = function.eval(null, new Value[] {uiForm, Type.STRING.valueOf("#/types/Root")},
        TalsatraScriptContextBuilder.init().buildTop());

    assertEquals(Type.EXPRESSION, expression.getType());
    // The placeholder becomes an inline comment, the integer gets the sample 100, the hidden
    // secret is left out, and the nested address is expanded with deeper indentation.
    assertEquals("{\n"
        + "  name: \"text\",  /*for example Ada*/\n"
        + "  count: 100,\n"
        + "  address: {\n"
        + "    city: \"text\"\n"
        + "  }\n"
        + "}", expression.getValue());
  }
}
