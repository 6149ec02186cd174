/*
 * Fake connected system used by client API tests: a form with latitude and longitude fields, and a
 * client API that reads those two values back. The connected system descriptor ties the template
 * factory to the client API descriptor, and the client API descriptor points back to the connected
 * system through the same id string. The client API takes the connected system's saved state from
 * the request and returns it as a map keyed like the form fields. A test can therefore set
 * coordinates in the form and check them in the response.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ClientApiRequest;
import com.talsatra.connectedsystems.templateframework.sdk.ClientApiResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.google.common.collect.ImmutableMap;

/**
 * Example data-classes that have the same structure as client code. Refer to it to set up your tests
 */
public final class SecretHideoutTestData {

  /**
   * Used both as the raw segment of the connected system template id and as the client API's
   * connectedSystemTemplateId, which links the two, so both uses must stay equal.
   */
  private static final String SECRET_HIDEOUT_CONNECTED_SYSTEM_ID = "SecretHideoutCS";
  private static final String SECRET_HIDEOUT_CLIENT_API_ID = "getSecretHideoutLocation";
  /**
   * Property keys shared by the form definition and the client API lookup; changing one side alone
   * breaks the reads.
   */
  private static final String LATITUDE = "latitude";
  private static final String LONGITUDE = "longitude";
  private static final TemplateId templateId = TemplateId.builder()
      .withRawSegment(SECRET_HIDEOUT_CONNECTED_SYSTEM_ID).build();

  /**
   * Holds only static data, so it is never instantiated.
   */
  private SecretHideoutTestData() {}

  public static final class SecretHideoutConnectedSystemTemplate implements ConnectedSystemTemplate {

    /**
     * Private, yet SecretHideoutConnectedSystemTemplate::new below still compiles because the
     * enclosing top-level class can reach the private members of its nested classes.
     */
    private SecretHideoutConnectedSystemTemplate() {}

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(
        final ConfigurationDescriptor configDescriptor,
        final PropertyPath updatedProperty,
        final ExecutionContext executionContext) {
      if (configDescriptor != null) {
        // We do not currently support configuration for this CS
        return configDescriptor;
      }

      // First call only: two double fields keyed by the shared constants, with their starting
      // values left to the state generator.
      final LocalTypeDescriptor localTypeDescriptor = DomainSpecificLanguage.type()
          .name("secretHideout")
          .properties(
              DomainSpecificLanguage.doubleProperty()
                  .key(LATITUDE)
                  .label("Latitude").build(),
              DomainSpecificLanguage.doubleProperty()
                  .key(LONGITUDE)
                  .label("Longitude").build())
          .build();

      StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);

      PropertyState state = stateGenerator.generateDefaultState(localTypeDescriptor);
      return ConfigurationDescriptor.builder()
          .withState(state)
          .withType(localTypeDescriptor)
          .build();
    }
  }

  private static class SecretHideoutClientApi implements ClientApi {
    @Override
    public ClientApiResponse execute(ClientApiRequest request,
        ExecutionContext executionContext) {
      // Reads from the connected system's root state, so the paths are single-segment keys; the
      // integration form state is not consulted.
      PropertyState rootState = request.getConnectedSystemConfigDescriptor().getRootState();
      final Object longitude = rootState.getValueAtPath(new PropertyPath(LONGITUDE));
      final Object latitude = rootState.getValueAtPath(new PropertyPath(LATITUDE));

      // ImmutableMap.of rejects null values with a NullPointerException, so both coordinates must
      // have values in the saved state.
      final ImmutableMap<String, Object> map = ImmutableMap.of(LONGITUDE, longitude, LATITUDE, latitude);
      return new ClientApiResponse(map);
    }
  }

  /**
   * Static fields initialize top to bottom, so this field and templateId must stay above
   * secretHideoutConnectedSystemDescriptor, which would otherwise read them as null. The method
   * reference lets the registry create client API instances on demand.
   */
  private static ClientApiDescriptor secretHideoutClientApiDescriptor =
      ClientApiDescriptor.builder()
          .templateId(TemplateId.builder().withRawSegment(SECRET_HIDEOUT_CLIENT_API_ID).build())
          .friendlyName(SECRET_HIDEOUT_CLIENT_API_ID)
          .clientApiSupplier(SecretHideoutClientApi::new)
          .connectedSystemTemplateId(SECRET_HIDEOUT_CONNECTED_SYSTEM_ID)
          .build();

  /**
   * Package-private so that tests in the same package can register it.
   */
  static LegacySingleConnectedSystemTemplateDescriptor secretHideoutConnectedSystemDescriptor =
      LegacySingleConnectedSystemTemplateDescriptor.builder()
          .templateId(templateId)
          .connectedSystemTemplateFactory(SecretHideoutConnectedSystemTemplate::new)
          .clientApiDescriptors(secretHideoutClientApiDescriptor)
          .isInternal(true) // this is a fake connected system that was created for the client API test: should only be visible to tests
          .getInfoFunction(c -> ConnectedSystemInfo.builder()
              .localizedName("Secret Hideout Template for Client Api")
              .localizedDescription("Secret Hideout Template for Client Api").build())
          .build();
}
