/*
 * Copies a configuration descriptor by round-tripping it through the injected Convert: Java form
 * to the UI dictionary form, then back to Java form. Whatever those two transforms don't carry is
 * absent from the copy, and an IOException from the reverse step propagates to the caller.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

import java.io.IOException;

public class ConfigDescriptorCloner {

  private Convert convert;

  public ConfigDescriptorCloner(Convert convert) {
    this.convert = convert;
  }

  public ConfigurationDescriptor clone(ConfigurationDescriptor configurationDescriptor) throws IOException {
    Value<Dictionary> dictionaryValue = convert.fromJavaConfigurationForm()
            .toUIForm()
            .convertConfigurationDescriptor(configurationDescriptor);
    return convert.fromUIForm()
            .toJavaConfigurationForm()
            .convertConfigurationDescriptor(dictionaryValue);
  }
}
