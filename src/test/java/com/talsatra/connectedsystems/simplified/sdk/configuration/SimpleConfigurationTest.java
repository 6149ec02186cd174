/*
 * Checks that a SimpleConfiguration survives a round trip through ConfigurationDescriptor, keeping
 * its values, errors, nested local-type defaults, template key and type list. It then checks that
 * resetting the properties rebuilds both the types and the state.
 */
package com.talsatra.connectedsystems.simplified.sdk.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SimpleConfigurationTest {

  @Test
  void fromDescriptorAndBack() {
    LocalTypeDescriptor address = LocalTypeDescriptor.builder().name("Address")
        .properties(TextPropertyDescriptor.builder().key("city").build()).build();
    // Starts with no descriptor and passes the Address type separately, so the types are the root
    // type plus Address. This is the size of 2 asserted later.
    SimpleConfiguration first = SimpleConfiguration.from(null, Map.of("Address", address), null)
        .setProperties(TextPropertyDescriptor.builder().key("url").build(),
            LocalTypePropertyDescriptor.builder().key("address").type(address).build())
        .setValue("url", "https://example.org")
        .setErrors("url", List.of("unreachable"));
    // The descriptor is rebuilt from the first configuration's types and root state plus a
    // template key, so that from() is fed a full descriptor.
    ConfigurationDescriptor descriptor = ConfigurationDescriptor.builder()
        .withTypes(first.toConfiguration().getTypes().values())
        .withState(first.toConfiguration().getRootState())
        .withConnectedSystemTemplateKey("csKey")
        .build();

    SimpleConfiguration again = SimpleConfiguration.from(descriptor, null, null);

    assertEquals("https://example.org", again.<String>getValue("url"));
    assertEquals(List.of("unreachable"), again.toConfiguration().getRootState()
        .getPropertyStateAtPath(new PropertyPath("url")).getErrors());
    // The nested city was never set, yet it reads as an empty string, so a text property inside a
    // local type defaults to "".
    assertEquals("", again.toConfiguration().getRootState().getValueAtPath(new PropertyPath("address", "city")));
    assertEquals("csKey", again.toConfiguration().getConnectedSystemTemplateKey());
    assertEquals(2, again.getTypes().size());

    // Replacing the properties drops address and adds timeout. The url value is kept because its
    // key and type still match.
    again.setProperties(TextPropertyDescriptor.builder().key("url").build(),
        IntegerPropertyDescriptor.builder().key("timeout").build());

    ConfigurationDescriptor back = again.toConfiguration();
    // After the reset only RootType is left, since no property uses Address any more.
    assertEquals(List.of("RootType"), List.copyOf(back.getTypes().keySet()));
    assertEquals("https://example.org", back.getRootState().getValueAtPath(new PropertyPath("url")));
    // A newly added integer property has null as its default value.
    assertNull(back.getRootState().getValueAtPath(new PropertyPath("timeout")));
    assertNull(again.getProperty("address"));
    // Setting a key that is not a property is ignored without error, so reading it back gives
    // null.
    again.setValue("nothing", "no such property");
    assertNull(again.getValue("nothing"));
  }
}
