/*
 * Connected-system template that ignores its inputs and, on every call, returns a new descriptor
 * for a type named "csType" that declares no properties, together with that type's generated
 * default state.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.torneno.connectedsystems.DomainSpecificLanguage;

public class TestWriteConnectedSystemTemplate implements ConnectedSystemTemplate {
  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor,
                                                            PropertyPath updatedProperty,
                                                            ExecutionContext executionContext) {
    // No properties are declared, so there is nothing to configure. The incoming configDescriptor
    // is not returned the way the integration templates return theirs.
    LocalTypeDescriptor localType = DomainSpecificLanguage.type().name("csType").build();

    StateGenerator stateGenerator = new StateGenerator(localType);
    PropertyState propertyState = stateGenerator.generateDefaultState(localType);

    return ConfigurationDescriptor.builder()
                                  .withState(propertyState)
                                  .withTypes(localType)
                                  .build();
  }
}
