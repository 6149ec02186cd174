package com.torneno.connectedsystems.templateframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.host.PlatformBeansConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TemplateFrameworkTransformationsTest {

  private static final LocalTypeDescriptor ADDRESS = LocalTypeDescriptor.builder().name("Address")
      .properties(TextPropertyDescriptor.builder().key("city").build())
      .build();
  private static final LocalTypeDescriptor ROOT = LocalTypeDescriptor.builder().name("Root")
      .properties(
          TextPropertyDescriptor.builder().key("name").build(),
          IntegerPropertyDescriptor.builder().key("count").build(),
          LocalTypePropertyDescriptor.builder().key("address").type(ADDRESS).build())
      .build();

  private static AnnotationConfigApplicationContext context;
  private static Convert convert;

  @BeforeAll
  static void startContext() {
    context = new AnnotationConfigApplicationContext(PlatformBeansConfig.class, ConnectedSystemTransformationSpringConfig.class);
    convert = context.getBean(Convert.class);
  }

  @AfterAll
  static void closeContext() {
    context.close();
  }

  private static ConfigurationDescriptor descriptor(String name, Integer count, String city) {
    PropertyState state = new StateGenerator(ROOT, ADDRESS).generateDefaultState(ROOT)
        .setValueAtPath(new PropertyPath("name"), name)
        .setValueAtPath(new PropertyPath("count"), count)
        .setValueAtPath(new PropertyPath("address", "city"), city);
    return ConfigurationDescriptor.builder().withTypes(ROOT, ADDRESS).withState(state).build();
  }

  @Test
  void uiFormToStoredFormAndBack() {
    Value<Dictionary> uiForm = convert.fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(descriptor("Ada", 3, "Oslo"));

    Value<Dictionary> storedForm = convert.fromUIForm().toStoredForm().convertConfigurationDescriptor(uiForm);
    Dictionary storedRoot = (Dictionary) ((Dictionary) storedForm.getValue()).getValue("state").getValue();
    assertTrue(storedRoot.containsKey("#t"), "a stored local-type object carries its type under #t");

    ConfigurationDescriptor back = convert.fromStoredForm().toJavaConfigurationForm().convertConfigurationDescriptor(storedForm);
    PropertyState root = back.getRootState();
    assertEquals("Ada", root.getValueAtPath(new PropertyPath("name")));
    assertEquals(3, ((Number) root.getValueAtPath(new PropertyPath("count"))).intValue());
    assertEquals("Oslo", root.getValueAtPath(new PropertyPath("address", "city")));
  }
}
