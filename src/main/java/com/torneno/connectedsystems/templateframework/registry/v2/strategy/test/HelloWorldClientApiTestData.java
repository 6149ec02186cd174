/*
 * Fixture data for a minimal internal connected system with one client API, exposed through the
 * package-visible csDescriptorForClientApi. The connected system template offers a configuration
 * holding a single encrypted text property. The client API reads that property's value and label
 * back from the connected system configuration in its request, and echoes them together with the
 * request payload. The shared string constants tie the pieces together. The client API descriptor
 * names the connected system by CONNECTED_SYSTEM_ID, which is also the raw segment of templateId.
 * The client API looks up the type and property by the same keys the template used to build them.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ClientApiRequest;
import com.talsatra.connectedsystems.templateframework.sdk.ClientApiResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class HelloWorldClientApiTestData {

  private static final String CONNECTED_SYSTEM_ID = "helloWorld";

  private static final String CLIENT_API_ID = "helloWorldClientApi";

  private static final String CS_CONFIG_DESCRIPTOR_LOCAL_TYPE_NAME = "helloWorldLocalType";

  private static final String SECRET_VALUE_KEY = "secretValue";

  /**
   * Uses the same string as the connectedSystemTemplateId given to the client API descriptor
   * below.
   */
  private static final TemplateId templateId = TemplateId.builder()
      .withRawSegment(CONNECTED_SYSTEM_ID)
      .build();

  /**
   * Holds only static data and is never instantiated.
   */
  private HelloWorldClientApiTestData() {
  }

  private static class HelloWorldConnectedSystemTemplate implements ConnectedSystemTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
      // An existing descriptor comes back unchanged, so the type and default state are only built
      // when none is passed in. Any values the caller has set are kept.
      if (configDescriptor != null) {
        return configDescriptor;
      }

      LocalTypeDescriptor ltd = type()
          .name(CS_CONFIG_DESCRIPTOR_LOCAL_TYPE_NAME)
          .properties(
              encryptedTextProperty()
                  .key(SECRET_VALUE_KEY)
                  .label("Secret Value")
                  .build())
          .build();

      StateGenerator stateGenerator = new StateGenerator(ltd);
      // The state starts from the type's defaults; no value is written for the secret property
      // here.
      PropertyState propertyState = stateGenerator.generateDefaultState(ltd);

      ConfigurationDescriptor configurationDescriptor = ConfigurationDescriptor.builder()
          .withType(ltd)
          .withState(propertyState)
          .build();
      return configurationDescriptor;
    }
  }

  private static class HelloWorldClientApi implements ClientApi {

    @Override
    public ClientApiResponse execute(ClientApiRequest request, ExecutionContext executionContext) {
      ConfigurationDescriptor connectedSystemConfigDescriptor = request.getConnectedSystemConfigDescriptor();
      PropertyState rootState = connectedSystemConfigDescriptor.getRootState();

      // The value is read at the root of the connected system state, using the same key the
      // template used when it built the property.
      String secretValue = rootState.getValueAtPath(new PropertyPath(SECRET_VALUE_KEY));

      // The label comes from the type definition, not from the state. If the type has no property
      // with this key, "notFound" is used instead.
      String secretValueLabel = connectedSystemConfigDescriptor.getTypes().get(CS_CONFIG_DESCRIPTOR_LOCAL_TYPE_NAME)
          .getProperty(SECRET_VALUE_KEY)
          .map(PropertyDescriptor::getLabel)
          .orElse("notFound");

      // Guava's ImmutableMap.of rejects null values and duplicate keys. It throws if the secret or
      // the payload is null, or if the label is "yourData". With label "Secret Value" and secret
      // "s", the result is {"Secret Value": "s", "yourData": payload}.
      Map<String, Object> resultMap = ImmutableMap.of(secretValueLabel, secretValue, "yourData", request.getPayload());
      return new ClientApiResponse(resultMap);
    }
  }

  /**
   * The supplier creates a new HelloWorldClientApi each time it is called. The class supplier
   * gives the type without creating an instance.
   */
  private static ClientApiDescriptor clientApiDescriptor = ClientApiDescriptor.builder()
      .templateId(TemplateId.builder().withRawSegment(CLIENT_API_ID).build())
      .friendlyName(CLIENT_API_ID)
      .connectedSystemTemplateId(CONNECTED_SYSTEM_ID)
      .clientApiSupplier(HelloWorldClientApi::new)
      .clientApiClassSupplier(() -> HelloWorldClientApi.class)
      .build();

  /**
   * Must stay below clientApiDescriptor and templateId, because static fields initialize in
   * textual order. Placed above them, this builder would receive null for both.
   */
  static LegacySingleConnectedSystemTemplateDescriptor csDescriptorForClientApi = LegacySingleConnectedSystemTemplateDescriptor.builder()
      .templateId(templateId)
      .connectedSystemTemplateFactory(HelloWorldConnectedSystemTemplate::new)
      .clientApiDescriptors(clientApiDescriptor)
      .isInternal(true)
      .getInfoFunction(locale -> ConnectedSystemInfo.builder()
          .localizedName("Hello World Template for Client Api")
          .localizedDescription("Hello World Template for Client Api")
          .build())
      .build();
}
