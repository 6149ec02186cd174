/*
 * Supplies the fixed set of connected-system and integration template descriptors that
 * getTemplatesForRegistration hands to a registry, together with the small template classes those
 * descriptors instantiate through their factories. Most connected systems are first built as
 * legacy single descriptors, each pairing a template id with integration descriptors and template
 * factories; a single-to-multi mapper then converts them, and one descriptor already in
 * multi-template form is appended last. The integration descriptors come from helper methods that
 * take the parent connected-system id, so the same integration definitions can hang under several
 * parents. The nested template classes hold no instance fields. Each configuration call returns
 * the incoming descriptor, regenerates state from it, or builds a fresh type with default state,
 * and each execute call throws, returns a fixed result, or reads values from the integration's
 * root state.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.documentProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.listProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.localTypeProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.FolderPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor.AuthMode;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.SingleToMultiConnectedSystemTemplateDescriptorMapper;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.test.OAuthExceptionsOnConfigureTemplates.BadConfigurationIntegration;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.test.OAuthExceptionsOnConfigureTemplates.ConditionalBadConfigurationIntegration;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.test.OAuthExceptionsOnConfigureTemplates.OAuthExceptionsTestTemplate;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.test.OAuthExceptionsOnConfigureTemplates.ShowsAccessTokenIntegration;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * A discovery strategy that provides the templates used for testing purposes.
 */
public class TestDiscoveryStrategy implements DiscoveryStrategy {

  /**
   * Raw id segment shared by the version 1 and version 2 connected systems built below; the two
   * differ only in the version set on their TemplateId and in their display names.
   */
  public static final String TEST_CONNECTED_SYSTEM_ID = "cstMultipleIntegrations";
  /**
   * Id of the send-doc connected system, built without a version; its single integration comes
   * from getDescriptorBuilderForSendDocIntegration and names this id as its parent.
   */
  public static final TemplateId CS_SEND_DOC_ID = TemplateId.builder().withRawSegment("csSendDocId").build();
  /**
   * Raw segment of the connected system registered with isOAuth(false); its integrations get the
   * "ForDoc" suffix from getIntegrationTemplateDescriptors.
   */
  public static final String TEST_CONNECTED_SYSTEM_FOR_DOCS_ID = "cstMultipleIntegrationsOAuthFalse";
  /**
   * Shared by the write connected system and its write integration, which points back to it
   * through connectedSystemTemplateId, so both sides of the link must use this same constant.
   */
  public static final TemplateId WRITE_CS_ID = TemplateId.builder().withRawSegment("writeCsId").build();
  /**
   * Display names returned by the V1 and V2 info functions; the docs variant appends " for Docs"
   * to the V1 name.
   */
  public static final String TEST_CS_NAME_V1 = "Test Template for Multiple Integrations";
  public static final String TEST_CS_NAME_V2 = "Test Template for Multiple Integrations V2";

  /**
   * Builds every legacy descriptor, maps each one to the multi-template form, then appends the
   * single descriptor already built in that form. The result holds the mapped legacy entries in
   * list order followed by the multi-template entry, and new descriptor objects are created on
   * each call.
   */
  @Override
  public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
    // Converts each legacy single-template descriptor in the stream below into a
    // ConnectedSystemDescriptor; the result of getMultiCstDescriptor does not pass through it.
    SingleToMultiConnectedSystemTemplateDescriptorMapper mapper = new SingleToMultiConnectedSystemTemplateDescriptorMapper();

    // Each version gets its own three integrations from getIntegrationTemplateDescriptors,
    // parented to that version's id, so the integration ids repeat across the two versions while
    // their parent ids differ.
    final TemplateId testTemplateIdV1 = TemplateId.builder().withRawSegment(TEST_CONNECTED_SYSTEM_ID).withVersion(1).build();
    final LegacySingleConnectedSystemTemplateDescriptor baseCsV1 =
      LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(testTemplateIdV1)
        .integrationTemplateDescriptors(getIntegrationTemplateDescriptors(testTemplateIdV1, ""))
        .connectedSystemTemplateFactory(ConnectedSystemTestTemplate::new)
        .connectedSystemTemplateClassFactory(() -> ConnectedSystemTestTemplate.class)
        .isInternal(true)
        .getInfoFunction((locale) -> {
          // The locale argument is ignored here and in every other info function in this method,
          // so each returns the same fixed strings for any locale.
          return ConnectedSystemInfo.builder()
            .localizedName(TEST_CS_NAME_V1)
            .localizedDescription("desc")
            .build();
        })
        .isOAuth(true)
        .build();

    // Identical to the version 1 descriptor except for the version number on the id and the V2
    // display name returned by its info function.
    final TemplateId testTemplateIdV2 = TemplateId.builder().withRawSegment(TEST_CONNECTED_SYSTEM_ID).withVersion(2).build();
    final LegacySingleConnectedSystemTemplateDescriptor baseCsV2 =
      LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(testTemplateIdV2)
        .integrationTemplateDescriptors(getIntegrationTemplateDescriptors(testTemplateIdV2, ""))
        .connectedSystemTemplateFactory(ConnectedSystemTestTemplate::new)
        .connectedSystemTemplateClassFactory(() -> ConnectedSystemTestTemplate.class)
        .isInternal(true)
        .getInfoFunction((locale) -> {
          return ConnectedSystemInfo.builder()
            .localizedName(TEST_CS_NAME_V2)
            .localizedDescription("desc")
            .build();
        })
        .isOAuth(true)
        .build();


    // Built without a version and registered as non-OAuth. The "ForDoc" suffix turns the first two
    // integration ids into integrationOneForDoc and integrationTwoForDoc, while the diffing
    // integration keeps its unsuffixed id testIntegrationDiffing.
    final TemplateId testDocTemplateId = TemplateId.builder().withRawSegment(TEST_CONNECTED_SYSTEM_FOR_DOCS_ID).build();
    LegacySingleConnectedSystemTemplateDescriptor descriptorOAuthFalse = LegacySingleConnectedSystemTemplateDescriptor.builder()
      .templateId(testDocTemplateId)
      .integrationTemplateDescriptors(getIntegrationTemplateDescriptors(testDocTemplateId, "ForDoc"))
      .connectedSystemTemplateFactory(ConnectedSystemTestTemplate::new)
      .connectedSystemTemplateClassFactory(() -> ConnectedSystemTestTemplate.class)
      .isInternal(true)
      .getInfoFunction((locale) -> {
        return ConnectedSystemInfo.builder()
          .localizedName(TEST_CS_NAME_V1 + " for Docs")
          .localizedDescription("desc")
          .build();
      })
      .isOAuth(false)
      .build();


    // The write integration is built inline rather than through a helper and names WRITE_CS_ID as
    // its parent, matching the connected system built next.
    final TemplateId testIntegrationWrite = TemplateId.builder().withRawSegment("testIntegrationWrite").build();
    final IntegrationTemplateDescriptor testWriteIntegration = IntegrationTemplateDescriptor.builder()
      .templateId(testIntegrationWrite)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("writeIntName")
          .localizedDescription("writeIntDesc")
          .build();
      })
      .isWrite(true)
      .integrationTemplateFactory(TestWriteIntegrationTemplate::new)
      .integrationTemplateClassFactory(() -> TestWriteIntegrationTemplate.class)
      .connectedSystemTemplateId(WRITE_CS_ID)
      .build();

    // Uses TestWriteConnectedSystemTemplate for the connected system itself; the integration
    // descriptor is passed in already built, and no isOAuth call is made.
    final LegacySingleConnectedSystemTemplateDescriptor descriptorForWrite = LegacySingleConnectedSystemTemplateDescriptor.builder()
      .templateId(WRITE_CS_ID)
      .integrationTemplateDescriptors(testWriteIntegration)
      .connectedSystemTemplateFactory(TestWriteConnectedSystemTemplate::new)
      .connectedSystemTemplateClassFactory(() -> TestWriteConnectedSystemTemplate.class)
      .isInternal(true)
      .getInfoFunction((locale) -> {
        return ConnectedSystemInfo.builder()
          .localizedName("Test Template for Write")
          .localizedDescription("write template")
          .build();
      })
      .build();

    // The helper returns an unbuilt builder, so build() is called here once the parent id has been
    // set to CS_SEND_DOC_ID.
    LegacySingleConnectedSystemTemplateDescriptor descriptorForSendDoc = LegacySingleConnectedSystemTemplateDescriptor.builder()
      .templateId(CS_SEND_DOC_ID)
      .integrationTemplateDescriptors(getDescriptorBuilderForSendDocIntegration(CS_SEND_DOC_ID).build())
      .connectedSystemTemplateFactory(TestWriteConnectedSystemTemplate::new)
      .connectedSystemTemplateClassFactory(() -> TestWriteConnectedSystemTemplate.class)
      .isInternal(true)
      .getInfoFunction((locale) -> {
        return ConnectedSystemInfo.builder()
          .localizedName("Test Template for Send Docs")
          .localizedDescription("desc")
          .build();
      })
      .build();

    // Marked testable. It reuses the send-doc integration builder, so its integration has the same
    // raw id testIntegrationSendDoc as the one under CS_SEND_DOC_ID, but with this connected
    // system as its parent.
    final TemplateId testableTemplateId = TemplateId.builder().withRawSegment("testable").build();
    LegacySingleConnectedSystemTemplateDescriptor testableDescriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
      .templateId(testableTemplateId)
      .integrationTemplateDescriptors(getDescriptorBuilderForSendDocIntegration(testableTemplateId).build())
      .connectedSystemTemplateFactory(TestWriteConnectedSystemTemplate::new)
      .isInternal(true)
      .isTestable(true)
      .getInfoFunction((locale) -> {
        return ConnectedSystemInfo.builder()
          .localizedName("TestableTemplate")
          .localizedDescription("desc")
          .build();
      })
      .build();

    // Testable connected system whose only integration is the list template from
    // getBuilderForListTemplateDescriptor, parented to the listTestable id.
    final TemplateId csListTestableTemplateId = TemplateId.builder().withRawSegment("listTestable").build();
    LegacySingleConnectedSystemTemplateDescriptor listTestableDescriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
            .templateId(csListTestableTemplateId)
            .integrationTemplateDescriptors(getBuilderForListTemplateDescriptor(csListTestableTemplateId).build())
            .connectedSystemTemplateFactory(TestWriteConnectedSystemTemplate::new)
            .isInternal(true)
            .isTestable(true)
            .getInfoFunction((locale) -> {
              return ConnectedSystemInfo.builder()
                      .localizedName("ListTestableTemplate")
                      .localizedDescription("List Execution Desc")
                      .build();
            })
            .build();

    // Calling integrationTemplateDescriptors with no arguments registers a connected system with
    // no integrations; its info function returns the same name and description as the
    // list-testable system.
    LegacySingleConnectedSystemTemplateDescriptor noIntegrationsDescriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
            .templateId(TemplateId.builder().withRawSegment("noIntegrations").build())
            .integrationTemplateDescriptors()
            .connectedSystemTemplateFactory(TestWriteConnectedSystemTemplate::new)
            .isInternal(true)
            .getInfoFunction((locale) -> {
              return ConnectedSystemInfo.builder()
                      .localizedName("ListTestableTemplate")
                      .localizedDescription("List Execution Desc")
                      .build();
            })
            .build();

    // Pairs ReceiveDocsConnectedSystem with the receive-docs write integration, whose execute
    // hands a stream to the document download service.
    final TemplateId receiveDocsTemplateId = TemplateId.builder().withRawSegment("csReceiveDocsId").build();
    LegacySingleConnectedSystemTemplateDescriptor descriptorForReceiveDocs = LegacySingleConnectedSystemTemplateDescriptor.builder()
      .templateId(receiveDocsTemplateId)
      .integrationTemplateDescriptors(getBuilderForReceiveDocsTemplateDescriptor(receiveDocsTemplateId).build())
      .connectedSystemTemplateFactory(ReceiveDocsConnectedSystem::new)
      .isInternal(true)
      .getInfoFunction((locale) -> {
        return ConnectedSystemInfo.builder()
          .localizedName("Test Template for Receive Docs")
          .localizedDescription("desc")
          .build();
      })
      .build();

    // Its info function sets only a localized name and no description; the single integration
    // comes from getBuilderForClearErrorsIntegration.
    final TemplateId clearErrorsTemplateId = TemplateId.builder().withRawSegment("ErrorsTemplate").build();
    LegacySingleConnectedSystemTemplateDescriptor clearErrorsDescriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
            .templateId(clearErrorsTemplateId)
            .integrationTemplateDescriptors(getBuilderForClearErrorsIntegration(clearErrorsTemplateId).build())
            .connectedSystemTemplateFactory(ClearErrorsConnectedSystem::new)
            .isInternal(true)
            .getInfoFunction(locale -> ConnectedSystemInfo.builder().localizedName("Test Template that Creates Errors").build())
            .build();

    // Collected into a new ArrayList because the list returned by Arrays.asList has a fixed size
    // and would throw on the addAll and add calls that follow.
    List<LegacySingleConnectedSystemTemplateDescriptor> descriptors = new ArrayList<>(Arrays.asList(
      baseCsV1, baseCsV2, descriptorForWrite, descriptorOAuthFalse, descriptorForSendDoc,
            getOAuthExceptionTemplate(), getOAuthExceptionTemplateOnConfigure(),
            testableDescriptor, listTestableDescriptor, SecretHideoutTestData.secretHideoutConnectedSystemDescriptor,
            HelloWorldClientApiTestData.csDescriptorForClientApi, noIntegrationsDescriptor, descriptorForReceiveDocs,
            TestTemplateForPropertyDescriptorModifiers.connectedSystemDescriptor
    ));
    // Descriptors supplied by the other test classes are appended after the ones built in this
    // method, in call order; clearErrorsDescriptor is added last of all the legacy entries.
    descriptors.addAll(TestVersionTemplates.directMigrationTemplates());
    descriptors.addAll(TestSoftCast.connectedSystemTemplateDescriptors());
    descriptors.add(TestTemplateForExpressionabilitySave.getConnectedSystemTemplateDescriptor());
    descriptors.add(TestTemplateForThrowingIntegrations.getConnectedSystemTemplateDescriptor());
    descriptors.add(TestExpressionGenerationTemplate.descriptor());
    descriptors.add(IXTestTemplate.descriptor());
    descriptors.add(clearErrorsDescriptor);

    // Each legacy descriptor maps to exactly one ConnectedSystemDescriptor, so the mapped list
    // keeps the size and order of descriptors.
    List<ConnectedSystemDescriptor> mappedDescriptors = descriptors.stream()
      .map(mapper::mapDescriptor)
      .collect(Collectors.toList());

    // This descriptor is already in multi-template form, so it is added after mapping instead of
    // going through the mapper, and it always ends up as the final element.
    mappedDescriptors.add(getMultiCstDescriptor());

    return mappedDescriptors;
  }

  /**
   * Returns an unbuilt builder for a write integration with raw id testIntegrationSendDoc under
   * the given parent, so each caller builds its own descriptor. It uses
   * DocumentTestIntegrationTemplate, the same class as integrationTwo, so both share configuration
   * and execution behaviour.
   */
  private IntegrationTemplateDescriptorBuilder getDescriptorBuilderForSendDocIntegration(TemplateId csTid) {
    final TemplateId templateId = TemplateId.builder().withRawSegment("testIntegrationSendDoc").build();
    return IntegrationTemplateDescriptor.builder()
      .templateId(templateId)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("intForSendDoc")
          .localizedDescription("intForSendDesc")
          .build();
      })
      .integrationTemplateFactory(DocumentTestIntegrationTemplate::new)
      .integrationTemplateClassFactory(() -> DocumentTestIntegrationTemplate.class)
      .connectedSystemTemplateId(csTid)
      .isWrite(true);
  }

  /**
   * Builder for the list integration under the given parent; unlike the send-doc and receive-docs
   * helpers it makes no isWrite call, and the caller must call build().
   */
  private IntegrationTemplateDescriptorBuilder getBuilderForListTemplateDescriptor(TemplateId csTemplateId) {
    final TemplateId testListIntegration = TemplateId.builder().withRawSegment("testListIntegration").build();
    return IntegrationTemplateDescriptor.builder()
            .templateId(testListIntegration)
            .connectedSystemTemplateId(csTemplateId)
            .getInfoFunction((locale) -> {
              return IntegrationTemplateInfo.builder()
                      .localizedName("intForListExecution")
                      .localizedDescription("intForListExecution")
                      .build();
            })
            .integrationTemplateFactory(IntegrationListTemplate::new)
            .integrationTemplateClassFactory(() -> IntegrationListTemplate.class);
  }

  /**
   * Builder for the receive-docs integration, marked as a write, whose template downloads a
   * document into the folder chosen in its configuration.
   */
  private IntegrationTemplateDescriptorBuilder getBuilderForReceiveDocsTemplateDescriptor(TemplateId csTemplateId) {
    final TemplateId testReceiveDocsIntegration = TemplateId.builder().withRawSegment("testIntegrationReceiveDocs").build();
    return IntegrationTemplateDescriptor.builder()
      .templateId(testReceiveDocsIntegration)
      .connectedSystemTemplateId(csTemplateId)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("intForReceiveDocs")
          .localizedDescription("intForReceiveDocs")
          .build();
      })
      .integrationTemplateFactory(ReceiveDocsIntegration::new)
      .integrationTemplateClassFactory(() -> ReceiveDocsIntegration.class)
      .isWrite(true);
  }

  /**
   * Builds three integration descriptors under the given parent: a read template, a write document
   * template and the diffing template. The suffix is appended to the first two raw ids only, so ""
   * gives integrationOne and integrationTwo, "ForDoc" gives integrationOneForDoc and
   * integrationTwoForDoc, and the third is testIntegrationDiffing either way.
   */
  public List<IntegrationTemplateDescriptor> getIntegrationTemplateDescriptors(TemplateId
                                                                                 connectedSystemTemplateId, String integrationIdSuffix) {
    final TemplateId integrationOne = TemplateId.builder().withRawSegment("integrationOne" + integrationIdSuffix).build();
    final IntegrationTemplateDescriptor integrationTemplateDescriptorOne = IntegrationTemplateDescriptor.builder()
      .templateId(integrationOne)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("intOneName")
          .localizedDescription("is a read")
          .build();
      })
      .integrationTemplateFactory(IntegrationTemplateOne::new)
      .integrationTemplateClassFactory(() -> IntegrationTemplateOne.class)
      .connectedSystemTemplateId(connectedSystemTemplateId)
      .build();
    final TemplateId integrationTwo = TemplateId.builder().withRawSegment("integrationTwo" + integrationIdSuffix).build();
    final IntegrationTemplateDescriptor integrationTemplateDescriptorTwo = IntegrationTemplateDescriptor.builder()
      .templateId(integrationTwo)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("intTwoName")
          .localizedDescription("is a write")
          .build();
      })
      .integrationTemplateFactory(DocumentTestIntegrationTemplate::new)
      .integrationTemplateClassFactory(() -> DocumentTestIntegrationTemplate.class)
      .connectedSystemTemplateId(connectedSystemTemplateId)
      .isWrite(true)
      .build();

    final TemplateId testIntegrationDiffing = TemplateId.builder().withRawSegment("testIntegrationDiffing").build();
    IntegrationTemplateDescriptor diffIntegrationTemplateDescriptor = IntegrationTemplateDescriptor.builder()
      .templateId(testIntegrationDiffing)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("intForDiff")
          .localizedDescription("intForDiff")
          .build();
      })
      .integrationTemplateFactory(DiffIntegrationTemplate::new)
      .integrationTemplateClassFactory(() -> DiffIntegrationTemplate.class)
      .connectedSystemTemplateId(connectedSystemTemplateId)
      .build();

    // ImmutableList makes the returned list unmodifiable; its order is integrationOne,
    // integrationTwo, then the diffing integration.
    return ImmutableList.of(
      integrationTemplateDescriptorOne, integrationTemplateDescriptorTwo, diffIntegrationTemplateDescriptor
    );
  }

  /**
   * OAuth connected-system template created by the V1, V2 and docs descriptors through
   * ConnectedSystemTestTemplate::new.
   */
  public static class ConnectedSystemTestTemplate implements OAuthConnectedSystemTemplate {

    /**
     * Ignores the incoming descriptor and the updated property: every call returns a new
     * descriptor whose csType type has one text property and default state, so values held in the
     * passed configuration are not carried over.
     */
    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor, PropertyPath
      updatedProperty, ExecutionContext executionContext) {
      final LocalTypeDescriptor localType =
        type()
          .name("csType")
          .properties(
            textProperty()
              .key("textType")
              .label("Text")
              .build()
          )
          .build();

      final StateGenerator stateGenerator = new StateGenerator(localType);
      final PropertyState propertyState = stateGenerator.generateDefaultState(localType);
      return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withTypes(localType)
        .build();
    }

    @Override
    public OAuthConfigurationData getOAuthConfiguration(ConfigurationDescriptor configurationDescriptor) {
      // Returns the same fixed OAuth settings for every call; the configuration descriptor
      // argument is not read.
      return OAuthConfigurationData.builder()
        .authUrl("A")
        .clientId("id")
        .clientSecret("s")
        .tokenUrl("d")
        .scope("sc")
        .build();
    }
  }

  /*
   * Below are the definitions of Integration Templates used in tests
   */

  private static class IntegrationTemplateOne implements IntegrationTemplate {

    /**
     * A non-null incoming descriptor is returned unchanged, so entered values pass straight
     * through; only when it is null does it build testTemplateOneType with a text and an integer
     * property and their default state.
     */
    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor
                                                                integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                              PropertyPath updatedProperty, ExecutionContext executionContext) {
      //if templateConfig is populated, internal template has already migrated so just return
      if (integrationConfigDescriptor != null) {
        return integrationConfigDescriptor;
      } else {
        final LocalTypeDescriptor localType =
          type()
            .name("testTemplateOneType")
            .properties(
              textProperty()
                .key("textType")
                .label("Text")
                .build(),
              integerProperty()
                .key("integerType")
                .label("Integer")
                .build())
            .build();

        final StateGenerator stateGenerator = new StateGenerator(localType);
        final PropertyState propertyState = stateGenerator.generateDefaultState(localType);
        return ConfigurationDescriptor.builder()
          .withState(propertyState)
          .withTypes(localType)
          .build();
      }
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor
      connectedSystemConfigDescriptor, ExecutionContext executionContext) {
      // Execution is always refused with UnsupportedOperationException, so this template only
      // exercises configuration.
      throw new UnsupportedOperationException("Execution is not available for this test template");
    }
  }

  /**
   * Integration whose configuration mixes a nested local-type property with text, integer, boolean
   * and string-list properties; its execute always throws UnsupportedOperationException.
   */
  private static class DiffIntegrationTemplate implements IntegrationTemplate {

    /**
     * Unlike most templates here it never returns the incoming descriptor: each call rebuilds both
     * types and a fresh default state, so every refresh yields the same configuration regardless
     * of earlier values.
     */
    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor
                                                                integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                              PropertyPath updatedProperty, ExecutionContext executionContext) {
      // Inner type used by the gridType property of rootType; it is built first so rootType can
      // reference it when it is declared.
      final LocalTypeDescriptor secondLevelLocalType =
        type()
          .name("secondLevelLocalType")
          .properties(
            textProperty()
              .key("innerTextProperty")
              .label("Inner Text Property")
              .build())
          .build();

      // The gridType property is expressionable, while the list property of strings is left
      // non-expressionable, as the inline comments note.
      final LocalTypeDescriptor rootType =
        type()
          .name("rootType")
          .properties(
            localTypeProperty(secondLevelLocalType)
              .key("gridType")
              .label("Grid Type")
              .isExpressionable(true)
              .build(),
            textProperty()
              .key("textProperty")
              .label("Text Property")
              .build(),
            integerProperty()
              .key("integerProperty")
              .label("Integer Property")
              .build(),
            booleanProperty()
              .key("booleanProperty")
              .label("Boolean Property")
              .displayMode(BooleanDisplayMode.CHECKBOX)
              .build(),
            listProperty()
              .key("listProperty")
              .label("List Property")
              .itemType(SystemType.STRING) //Works on basic type
              .build()) //Not set to be expressionable
          .build();

      // Both types go to the generator and the descriptor together, since rootType's gridType
      // property refers to secondLevelLocalType and the generated state must resolve that type.
      final LocalTypeDescriptor[] types = new LocalTypeDescriptor[]{rootType, secondLevelLocalType};

      final StateGenerator stateGenerator = new StateGenerator(types);
      final PropertyState propertyState = stateGenerator.generateDefaultState(rootType);
      return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withTypes(types)
        .build();
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor
      connectedSystemConfigDescriptor, ExecutionContext executionContext) {
      throw new UnsupportedOperationException("Execution is not available for this test template");
    }
  }

  /**
   * Write integration that reads a single document and a list of documents from its configuration
   * and returns their names and contents, optionally adding two new documents built from the
   * single document's text.
   */
  private static class DocumentTestIntegrationTemplate implements IntegrationTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor
                                                                integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                              PropertyPath updatedProperty, ExecutionContext executionContext) {
      //if integrationConfigDescriptor is populated, it has already been migrated and is submitted to us
      //If this config isn't present -> this is the first config load. Tests that want to verify the returned
      //config descriptor must pass it in directly
      if (integrationConfigDescriptor != null) {
        return integrationConfigDescriptor;
      } else {
        // The boolean uses RefreshPolicy.ALWAYS, the single document property is expressionable,
        // and the list property holds DOCUMENT items.
        final LocalTypeDescriptor localType =
          type()
            .name("testTemplateTwoType")
            .properties(textProperty()
                .key("textType")
                .label("Text")
                .build(),
              booleanProperty()
                .key("booleanType")
                .label("Boolean")
                .displayMode(BooleanDisplayMode.CHECKBOX)
                .refresh(RefreshPolicy.ALWAYS)
                .build(),
              documentProperty()
                .key("documentType")
                .label("Document")
                .isExpressionable(true)
                .build(),
              listProperty()
                .key("listOfDocs")
                .label("List of Docs")
                .itemType(SystemType.DOCUMENT)
                .build(),
              textProperty()
                .key("nameOfDocument")
                .label("Name")
                .placeholder("Name for the document to be saved")
                .description("Enter the name that you want to give the document")
                .build())
            .build();

        final StateGenerator stateGenerator = new StateGenerator(localType);
        final PropertyState propertyState = stateGenerator.generateDefaultState(localType);
        return ConfigurationDescriptor.builder()
          .withState(propertyState)
          .withTypes(localType)
          .build();
      }
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor
      connectedSystemConfigDescriptor, ExecutionContext executionContext) {
      // The diagnostic is built with no fields set and attached unchanged to the success response.
      final IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder builder = IntegrationDesignerDiagnostic.builder();
      final IntegrationDesignerDiagnostic integrationDesignerDiagnostic = builder.build();
      final Map<String, Object> executionMap = new HashMap<>();
      // Everything is read from the integration's root state; the connected-system descriptor is
      // not used, so integrationConfigDescriptor must be non-null here.
      final PropertyState propertyState = integrationConfigDescriptor.getRootState();
      // Values are cast to the types their properties were declared with; a null document or a
      // null list simply skips the matching branch below.
      final Document document = (Document) propertyState.getValueAtPath(new PropertyPath("documentType"));
      final List<PropertyState> listOfDocs = (List<PropertyState>) propertyState.getValueAtPath(
        new PropertyPath("listOfDocs")
      );
      // Each list entry is a PropertyState wrapping a Document, so its value is unwrapped; a null
      // list stays null rather than becoming an empty list.
      final List<Document> documentList = listOfDocs == null ? null : listOfDocs.stream()
        .map(ps -> (Document) ps.getValue())
        .collect(Collectors.toList());

      final String nameOfDocument = (String) propertyState.getValueAtPath(new PropertyPath("nameOfDocument"));
      // Read as an Integer from path documentOutputType and widened to Long for the Document
      // constructor; the two output documents are built only when both this value and
      // nameOfDocument are non-null.
      final Integer folderId = (Integer) propertyState.getValueAtPath(new PropertyPath("documentOutputType"));

      if (document != null) {
        // The content is read once through getDocAsString, which closes the stream; the same
        // string then feeds the result map and both output documents.
        final String documentContent = getDocAsString(document);
        executionMap.put("Document Name", document.getFileName());
        executionMap.put("Document Content", documentContent);

        if (nameOfDocument != null && folderId != null) {
          try {
            // Both output documents re-encode the content as UTF-8 and keep the input's extension;
            // the second name gets "1" appended, so a name of report yields report and report1.
            // The map stores the Document objects themselves under the "New Document Id" keys.
            final Document outputDoc = new Document(
              null,
              new ByteArrayInputStream(documentContent.getBytes("utf-8")),
              document.getExtension(),
              nameOfDocument,
              0,
              Long.valueOf(folderId)
            );
            executionMap.put("New Document Id", outputDoc);

            final Document outputDoc1 = new Document(
              null,
              new ByteArrayInputStream(documentContent.getBytes("utf-8")),
              document.getExtension(),
              nameOfDocument + "1",
              0,
              Long.valueOf(folderId)
            );
            executionMap.put("New Document Id1", outputDoc1);
          } catch (UnsupportedEncodingException e) {
            // getBytes with a charset name declares the checked UnsupportedEncodingException; it
            // is rethrown unchecked with only its message kept.
            throw new RuntimeException(e.getMessage());
          }
        }
      }

      // Entries are keyed by position, trailing colon and space included: with two documents the
      // keys are "Document List0: ", "Document List Content0: ", "Document List1: " and "Document
      // List Content1: ".
      if (documentList != null) {
        int count = 0;
        for (Document d : documentList) {
          final String documentContent = getDocAsString(d);
          executionMap.put("Document List" + count + ": ", d.getFileName());
          executionMap.put("Document List Content" + count + ": ", documentContent);
          count++;
        }
      }

      return IntegrationResponse.forSuccess(executionMap)
        .withDiagnostic(integrationDesignerDiagnostic)
        .build();
    }

    /**
     * Reads the whole stream as UTF-8 text; try-with-resources closes the stream even when reading
     * fails, and an IOException becomes a RuntimeException carrying only its message.
     */
    private String getDocAsString(Document document) {
      String documentContent;
      try (final InputStream inputStream = document.getInputStream()) {
        documentContent = IOUtils.toString(inputStream, Charsets.UTF_8);
      } catch (IOException e) {
        throw new RuntimeException(e.getMessage());
      }
      return documentContent;
    }
  }

  /**
   * Id of the connected system built in getOAuthExceptionTemplate and the parent id of each of its
   * three integrations.
   */
  public static final TemplateId CS_ID_ON_EXEC = TemplateId.builder().withRawSegment(
    "cstOAuthExceptionTemplate"
  ).build();

  /**
   * Builds the OAuth connected system whose integrations fail at execution: one throws
   * ExpiredTokenException on the first attempt only, one throws it on every attempt, and one
   * throws ArithmeticException. It is mapped together with the other legacy descriptors.
   */
  public LegacySingleConnectedSystemTemplateDescriptor getOAuthExceptionTemplate() {
    final TemplateId otherExceptions = TemplateId.builder().withRawSegment("OtherExceptionsIntegration").build();
    final IntegrationTemplateDescriptor otherExceptionsDescriptor = IntegrationTemplateDescriptor.builder()
      .templateId(otherExceptions)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("otherExceptionsIntegration")
          .localizedDescription("Access token or refresh token missing, or failed to refresh the token")
          .build();
      })
      .integrationTemplateFactory(MissingRefreshIntegrationTemplate::new)
      .integrationTemplateClassFactory(() -> MissingRefreshIntegrationTemplate.class)
      .connectedSystemTemplateId(CS_ID_ON_EXEC)
      .build();

    final TemplateId badRefreshToken = TemplateId.builder().withRawSegment("BadRefreshToken").build();
    final IntegrationTemplateDescriptor badRefreshDescriptor = IntegrationTemplateDescriptor.builder()
      .templateId(badRefreshToken)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("badRefreshTokenIntegration")
          .localizedDescription("Token is refreshed but every time expiredException is thrown")
          .build();
      })
      .integrationTemplateFactory(BadRefreshIntegrationTemplate::new)
      .integrationTemplateClassFactory(() -> BadRefreshIntegrationTemplate.class)
      .connectedSystemTemplateId(CS_ID_ON_EXEC)
      .build();

    final TemplateId exceptionThrowing = TemplateId.builder().withRawSegment("ExceptionThrowingIntegration").build();
    final IntegrationTemplateDescriptor exceptionDescriptor = IntegrationTemplateDescriptor.builder()
      .templateId(exceptionThrowing)
      .getInfoFunction((locale) -> {
        return IntegrationTemplateInfo.builder()
          .localizedName("Exception Throwing Integration")
          .localizedDescription("Will throw a runtime exception on execute")
          .build();
      })
      .integrationTemplateFactory(ExceptionTemplate::new)
      .integrationTemplateClassFactory(() -> ExceptionTemplate.class)
      .connectedSystemTemplateId(CS_ID_ON_EXEC)
      .build();

    // The connected system itself uses OAuthExceptionsTestTemplate from
    // OAuthExceptionsOnConfigureTemplates, the same template class as the descriptor from
    // getOAuthExceptionTemplateOnConfigure.
    LegacySingleConnectedSystemTemplateDescriptor descriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
      .templateId(CS_ID_ON_EXEC)
      .integrationTemplateDescriptors(otherExceptionsDescriptor, badRefreshDescriptor, exceptionDescriptor)
      .connectedSystemTemplateFactory(OAuthExceptionsTestTemplate::new)
      .connectedSystemTemplateClassFactory(() -> OAuthExceptionsOnConfigureTemplates.OAuthExceptionsTestTemplate.class)
      .isInternal(true)
      .isOAuth(true)
      .getInfoFunction((locale) -> {
        return ConnectedSystemInfo.builder()
          .localizedName("OAuthExceptionsTestTemplate")
          .localizedDescription("OAuthExceptionsTestTemplate")
          .build();
      })
      .build();

    return descriptor;
  }

  /**
   * Id of the connected system built in getOAuthExceptionTemplateOnConfigure and the parent id of
   * each of its three integrations.
   */
  public static final TemplateId CS_ID_ON_CONFIGURE = TemplateId.builder().withRawSegment(
          "cstOAuthExceptionTemplateOnConfigure"
  ).build();

  /**
   * Builds the OAuth connected system whose three integration templates come from
   * OAuthExceptionsOnConfigureTemplates, all parented to CS_ID_ON_CONFIGURE; it shares its
   * connected-system template class with getOAuthExceptionTemplate.
   */
  public LegacySingleConnectedSystemTemplateDescriptor getOAuthExceptionTemplateOnConfigure() {
    final TemplateId alwaysThrowExceptionOnConfigure = TemplateId.builder()
            .withRawSegment("alwaysThrowExceptionOnConfigure").build();
    final IntegrationTemplateDescriptor otherExceptionsDescriptor = IntegrationTemplateDescriptor.builder()
            .templateId(alwaysThrowExceptionOnConfigure)
            .getInfoFunction((locale) -> {
              return IntegrationTemplateInfo.builder()
                      .localizedName("Always Throw Exception on Configure Integration")
                      .localizedDescription("Integration which always throws expired token exception on configuration")
                      .build();
            })
            .integrationTemplateFactory(BadConfigurationIntegration::new)
            .integrationTemplateClassFactory(() -> BadConfigurationIntegration.class)
            .connectedSystemTemplateId(CS_ID_ON_CONFIGURE)
            .build();

    final TemplateId conditionalThrowExceptionOnConfigure = TemplateId.builder()
            .withRawSegment("conditionalThrowExceptionOnConfigure").build();
    final IntegrationTemplateDescriptor badRefreshDescriptor = IntegrationTemplateDescriptor.builder()
            .templateId(conditionalThrowExceptionOnConfigure)
            .getInfoFunction((locale) -> {
              return IntegrationTemplateInfo.builder()
                      .localizedName("Conditionally Throw Exception on Configure")
                      .localizedDescription("Integration throws expired token exception when box is checked")
                      .build();
            })
            .integrationTemplateFactory(ConditionalBadConfigurationIntegration::new)
            .integrationTemplateClassFactory(() -> ConditionalBadConfigurationIntegration.class)
            .connectedSystemTemplateId(CS_ID_ON_CONFIGURE)
            .build();

    final TemplateId showsInUiWhetherTokenIsPresent = TemplateId.builder()
            .withRawSegment("showsInUiWhetherTokenIsPresent").build();
    final IntegrationTemplateDescriptor showsInUiWhetherTokenIsPresentDescriptor = IntegrationTemplateDescriptor.builder()
            .templateId(showsInUiWhetherTokenIsPresent)
            .getInfoFunction((locale) -> {
              return IntegrationTemplateInfo.builder()
                      .localizedName("Shows in UI whether access token is present")
                      .localizedDescription("Shows in UI whether access token is present")
                      .build();
            })
            .integrationTemplateFactory(ShowsAccessTokenIntegration::new)
            .integrationTemplateClassFactory(() -> ShowsAccessTokenIntegration.class)
            .connectedSystemTemplateId(CS_ID_ON_CONFIGURE)
            .build();

    LegacySingleConnectedSystemTemplateDescriptor descriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
            .templateId(CS_ID_ON_CONFIGURE)
            .integrationTemplateDescriptors(otherExceptionsDescriptor, badRefreshDescriptor, showsInUiWhetherTokenIsPresentDescriptor)
            .connectedSystemTemplateFactory(OAuthExceptionsTestTemplate::new)
            .connectedSystemTemplateClassFactory(() -> OAuthExceptionsOnConfigureTemplates.OAuthExceptionsTestTemplate.class)
            .isInternal(true)
            .isOAuth(true)
            .getInfoFunction((locale) -> {
              return ConnectedSystemInfo.builder()
                      .localizedName("OAuthExceptionsTestTemplateOnConfigure")
                      .localizedDescription("OAuthExceptionsTestTemplateOnConfigure")
                      .build();
            })
            .build();

    return descriptor;
  }

  /**
   * Integration whose execute throws ExpiredTokenException on the first attempt only.
   */
  private static class MissingRefreshIntegrationTemplate implements IntegrationTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor
                                                                integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                              PropertyPath updatedProperty, ExecutionContext executionContext) {
      // A non-null descriptor passes through; otherwise it builds missingRefreshType with no
      // properties and its default state.
      if (integrationConfigDescriptor != null) {
        return integrationConfigDescriptor;
      } else {
        final LocalTypeDescriptor localType =
          type()
            .name("missingRefreshType")
            .properties()
            .build();

        final StateGenerator stateGenerator = new StateGenerator(localType);
        final PropertyState propertyState = stateGenerator.generateDefaultState(localType);
        return ConfigurationDescriptor.builder()
          .withState(propertyState)
          .withTypes(localType)
          .build();
      }
    }

    @Override
    public IntegrationResponse execute
      (ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
       ExecutionContext executionContext) {
      // Attempt 1 throws ExpiredTokenException; any later attempt number, such as 2, returns null
      // instead of a response object.
      if (executionContext.getAttemptNumber() == 1) {
        throw new ExpiredTokenException();
      }
      return null;
    }
  }

  /**
   * Configures like MissingRefreshIntegrationTemplate with an empty badRefreshType, but its
   * execute throws ExpiredTokenException on every attempt, whatever the attempt number.
   */
  private static class BadRefreshIntegrationTemplate implements IntegrationTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor
                                                                integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                              PropertyPath updatedProperty, ExecutionContext executionContext) {
      //if templateConfig is populated, internal template has already migrated so just return
      if (integrationConfigDescriptor != null) {
        return integrationConfigDescriptor;
      } else {
        final LocalTypeDescriptor localType =
          type()
            .name("badRefreshType")
            .properties()
            .build();

        final StateGenerator stateGenerator = new StateGenerator(localType);
        final PropertyState propertyState = stateGenerator.generateDefaultState(localType);
        return ConfigurationDescriptor.builder()
          .withState(propertyState)
          .withTypes(localType)
          .build();
      }
    }

    @Override
    public IntegrationResponse execute
      (ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
       ExecutionContext executionContext) {
      throw new ExpiredTokenException();
    }
  }

  /**
   * Integration whose configuration is rebuilt on each call as fakeType with one text property,
   * ignoring the incoming descriptor; execute always throws ArithmeticException, an unchecked
   * exception unrelated to token handling.
   */
  private static class ExceptionTemplate implements IntegrationTemplate {
    @Override
    public ConfigurationDescriptor getConfigurationDescriptor
      (ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
       PropertyPath updatedProperty, ExecutionContext executionContext) {
      final LocalTypeDescriptor localTypeDescriptor =
        LocalTypeDescriptor.builder()
          .name("fakeType")
          .properties(
            textProperty()
              .label("text")
              .key("text")
              .build())
          .build();

      final StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
      final PropertyState propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
      return ConfigurationDescriptor.builder()
        .withType(localTypeDescriptor)
        .withState(propertyState)
        .build();
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor
      connectedSystemConfigDescriptor, ExecutionContext executionContext) {
      throw new ArithmeticException();
    }
  }

  /**
   * Integration configured with two optional lists, one of Inner local-type items and one of
   * strings; execute returns their combined entries.
   */
  private static class IntegrationListTemplate implements IntegrationTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor
      (ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
       PropertyPath updatedProperty, ExecutionContext executionContext) {
      //if templateConfig is populated, internal template has already migrated so just return
      if (integrationConfigDescriptor != null) {
        return integrationConfigDescriptor;
      }
      // Inner is the item type of the first list; it is passed to the generator and the descriptor
      // alongside localTypeForList so the list's item type can be resolved.
      final LocalTypeDescriptor innerType =
          type()
            .name("Inner")
            .properties(
              textProperty()
                .key("MyInnerKey")
                .build()
            )
            .build();

      final LocalTypeDescriptor localType =
        type()
          .name("localTypeForList")
          .properties(listProperty()
                  .itemType(TypeReference.from(innerType))
                  .key("listLocalTypeKey")
                  .label("List of Local Types Field")
                  .instructionText("The local type key is: MyInnerKey")
                  .isRequired(false)
                  .build(),
                listProperty()
                  .itemType(SystemType.STRING)
                  .key("listStringKey")
                  .label("List of Strings Field")
                  .isRequired(false)
                  .build()
          )
          .build();

      final StateGenerator stateGenerator = new StateGenerator(localType, innerType);
      final PropertyState propertyState = stateGenerator.generateDefaultState(localType);
      return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withTypes(localType, innerType)
        .build();
    }

    /**
     * Concatenates the string list and the local-type list, strings first, under the key "result".
     * For example, strings a and b plus one Inner item give a three-element list whose first two
     * entries are the string states; a null list adds nothing, so both null gives an empty list.
     */
    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                       ConfigurationDescriptor connectedSystemConfigDescriptor, ExecutionContext executionContext) {

      final PropertyState rootState = integrationConfigDescriptor.getRootState();

      List<PropertyState> stringList = (ArrayList<PropertyState>)rootState.getValueAtPath(new PropertyPath("listStringKey"));
      List<PropertyState> localTypeList = (ArrayList<PropertyState>)rootState.getValueAtPath(new PropertyPath("listLocalTypeKey"));

      List<PropertyState> resultList = new ArrayList<>();
      if(stringList != null) {
        resultList.addAll(stringList);
      }
      if(localTypeList != null) {
        resultList.addAll(localTypeList);
      }

      final Map<String, Object> result = new HashMap<>();
      result.put("result", resultList);

      return IntegrationResponse.forSuccess(result).build();
    }
  }

  /**
   * Connected-system template for the receive-docs descriptor: each call returns a ROOT type with
   * no properties and its default state, ignoring the input.
   */
  public static class ReceiveDocsConnectedSystem implements ConnectedSystemTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor, PropertyPath
      updatedProperty, ExecutionContext executionContext) {
      LocalTypeDescriptor root = LocalTypeDescriptor.builder().name("ROOT").build();
      PropertyState rootState = new StateGenerator(root).generateDefaultState(root);
      return ConfigurationDescriptor.builder()
        .withState(rootState)
        .withTypes(root)
        .build();
    }

  }

  private static class ReceiveDocsIntegration implements IntegrationTemplate {

    /**
     * Builds the ROOT type only when no descriptor is passed, otherwise returns the incoming one;
     * its two boolean flags and its folder value drive execute.
     */
    @Override
    public ConfigurationDescriptor getConfigurationDescriptor
      (ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
       PropertyPath updatedProperty, ExecutionContext executionContext) {
      //if templateConfig is populated, internal template has already migrated so just return
      if (integrationConfigDescriptor == null) {

        LocalTypeDescriptor root = LocalTypeDescriptor.builder().name("ROOT")
          .properties(
            BooleanPropertyDescriptor
              .builder()
              .key("SHOULD_FAIL_KEY")
              .label("Should Fail")
              .build(),
            BooleanPropertyDescriptor
              .builder()
              .key("THROW_IO_KEY")
              .label("Should throw IOException")
              .build(),
            FolderPropertyDescriptor
              .builder()
              .key("FOLDER_KEY")
              .label("Folder")
              .build())
          .build();
        PropertyState rootState = new StateGenerator(root).generateDefaultState(root);
        return ConfigurationDescriptor.builder()
          .withState(rootState)
          .withTypes(root)
          .build();

      } else {
        return integrationConfigDescriptor;
      }
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                       ConfigurationDescriptor connectedSystemConfigDescriptor, ExecutionContext executionContext) {

      PropertyState rootState = integrationConfigDescriptor.getRootState();
      // The folder property's value is read as a Long and passed straight to the download service
      // as the target folder.
      Long folderId = (Long) rootState.getValueAtPath(new PropertyPath("FOLDER_KEY"));

      DocumentDownloadService documentDownloadService = executionContext.getDocumentDownloadService();
      boolean shouldThrowIOException = (Boolean) rootState.getValueAtPath(new PropertyPath("THROW_IO_KEY"));
      final InputStream inputStream;
      // When THROW_IO_KEY is set, the stream throws IOException on its first read, so the download
      // service receives a stream that fails; otherwise it holds "some text" encoded in the
      // platform default charset.
      if (shouldThrowIOException) {
        inputStream = new InputStream() {
          @Override
          public int read() throws IOException {
            throw new IOException();
          }
        };
      } else {
        inputStream = new ByteArrayInputStream("some text".getBytes(Charset.defaultCharset()));
      }
      // The download happens before the failure check, so a document is produced even when
      // SHOULD_FAIL_KEY is true; the error response then carries that document's id as its title.
      Document document = documentDownloadService.downloadDocument(inputStream, folderId, "name.txt");
      Boolean shouldFail = (Boolean) rootState.getValueAtPath(new PropertyPath("SHOULD_FAIL_KEY"));
      if (shouldFail) {
        return IntegrationResponse.forError(IntegrationError.builder().title(document.getId().toString()).build()).build();
      }
      HashMap<String, Object> results = new HashMap<>();
      results.put("document", document);
      return IntegrationResponse.forSuccess(results).build();
    }
  }

  /**
   * OAuth variant inside the multi-template descriptor; key is the value under which
   * getMultiCstDescriptor registers it.
   */
  public static class MultiCstOAuth implements OAuthConnectedSystemTemplate {
    public static final String key = "multi_cst_oauth";

    /**
     * An empty type list on the incoming descriptor marks a first load and yields default state;
     * otherwise the existing root state is regenerated against the root type. The incoming
     * descriptor is dereferenced, so it must not be null.
     */
    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configurationDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
      LocalTypeDescriptor root = LocalTypeDescriptor
              .builder()
              .name("root")
              .properties(textProperty().key("oauthCstProp").label("oauth cst").build())
              .build();
      // A null updated property is replaced by an empty PropertyPath so generateFromExistingState
      // always receives a path object.
      if (updatedProperty == null) {
        updatedProperty = new PropertyPath();
      }
      StateGenerator stateGen = new StateGenerator(root);
      PropertyState state;
      if (configurationDescriptor.getTypes().size() == 0) {
        state = stateGen.generateDefaultState(root);
      } else {
        state = stateGen.generateFromExistingState(root, configurationDescriptor.getRootState(), updatedProperty);
      }
      return ConfigurationDescriptor.builder()
              .withState(state)
              .withType(root)
              .build();
    }

    @Override
    public OAuthConfigurationData getOAuthConfiguration(ConfigurationDescriptor configurationDescriptor) {
      // Returns fixed OAuth settings for every call; the configuration descriptor argument is not
      // read.
      return OAuthConfigurationData.builder()
              .clientId("client_id")
              .clientSecret("client_secret")
              .authUrl("https://www.example.com")
              .tokenUrl("https://www.example.com")
              .scope("scope")
              .build();
    }
  }

  /**
   * Testable variant: configuration follows the same first-load rule as MultiCstOAuth with its own
   * testableCstProp property, and testConnection reports success for any input.
   */
  public static class MultiCstTestable implements TestableConnectedSystemTemplate {
    public static final String key = "multi_cst_testable";

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configurationDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
      LocalTypeDescriptor root = LocalTypeDescriptor
              .builder()
              .name("root")
              .properties(textProperty().key("testableCstProp").label("testable cst").build())
              .build();
      if (updatedProperty == null) {
        updatedProperty = new PropertyPath();
      }
      StateGenerator stateGen = new StateGenerator(root);
      PropertyState state;
      if (configurationDescriptor.getTypes().size() == 0) {
        state = stateGen.generateDefaultState(root);
      } else {
        state = stateGen.generateFromExistingState(root, configurationDescriptor.getRootState(), updatedProperty);
      }
      return ConfigurationDescriptor.builder()
              .withState(state)
              .withType(root)
              .build();
    }

    @Override
    public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
      return TestConnectionResult.success();
    }
  }

  /**
   * Builds the only descriptor here that already uses the multi-template form: two variants keyed
   * by MultiCstOAuth.key and MultiCstTestable.key with OAUTH and TESTABLE auth modes. The
   * descriptor-level factory and class factory both point at MultiCstOAuth, and a new instance is
   * built on each call.
   */
  public static ConnectedSystemDescriptor getMultiCstDescriptor() {
    return ConnectedSystemDescriptor
            .builder()
            .connectedSystemTemplateDescriptors(
                    ConnectedSystemTemplateDescriptor
                            .builder()
                            .key(MultiCstOAuth.key)
                            .authMode(AuthMode.OAUTH)
                            .connectedSystemTemplateFactory(MultiCstOAuth::new)
                            .connectedSystemTemplateClassFactory(() -> MultiCstOAuth.class)
                            .getInfoFunction(locale -> ConnectedSystemTemplateInfo.builder().localizedName("Multi Auth Test Template 1").build())
                            .build(),
                    ConnectedSystemTemplateDescriptor
                            .builder()
                            .key(MultiCstTestable.key)
                            .authMode(AuthMode.TESTABLE)
                            .connectedSystemTemplateFactory(MultiCstTestable::new)
                            .connectedSystemTemplateClassFactory(() -> MultiCstTestable.class)
                            .getInfoFunction(locale -> ConnectedSystemTemplateInfo.builder().localizedName("Multi Auth Test Template 2").build())
                            .build()
            )
            .connectedSystemTemplateClassFactory(() -> MultiCstOAuth.class)
            .connectedSystemTemplateFactory(MultiCstOAuth::new)
            .isInternal(true)
            .templateId(TemplateId.parse("mutli_auth_test_template"))
            .getInfoFunction(locale -> ConnectedSystemInfo.builder().localizedName("Multi Auth Test Template").build())
            .build();
  }

  /**
   * Builder for the single integration under the errors connected system, explicitly marked as not
   * a write; the caller sets nothing further before build().
   */
  private IntegrationTemplateDescriptorBuilder getBuilderForClearErrorsIntegration(TemplateId csTemplateId) {
    final TemplateId clearErrorsIntegrationId = TemplateId.builder().withRawSegment("integrationWithErrors").build();
    return IntegrationTemplateDescriptor.builder()
            .templateId(clearErrorsIntegrationId)
            .connectedSystemTemplateId(csTemplateId)
            .getInfoFunction(locale -> {
              return IntegrationTemplateInfo.builder()
                      .localizedName("Integration that has Errors")
                      .build();
            })
            .integrationTemplateFactory(ClearErrorsIntegration::new)
            .integrationTemplateClassFactory(() -> ClearErrorsIntegration.class)
            .isWrite(false);
  }

  /**
   * Connected-system template that returns a ROOT type with one text property PROP and its default
   * state on each call, ignoring the input.
   */
  public static class ClearErrorsConnectedSystem implements ConnectedSystemTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor, PropertyPath
      updatedProperty, ExecutionContext executionContext) {
      LocalTypeDescriptor type = LocalTypeDescriptor.builder().name("ROOT")
              .properties(TextPropertyDescriptor.builder().key("PROP").build())
              .build();
      PropertyState state = new StateGenerator(type).generateDefaultState(type);
      return ConfigurationDescriptor.builder()
        .withState(state)
        .withType(type)
        .build();
    }
  }

  /**
   * Integration that places errors on its own configuration state, so the setting and replacing of
   * errors across refreshes can be observed; execute returns null.
   */
  public static class ClearErrorsIntegration implements IntegrationTemplate {

    public static final String NUM_ERRORS_KEY = "NUM_ERRORS";
    /**
     * Built once and shared by every lookup, setError and setValue call on the NUM_ERRORS
     * property.
     */
    public static final PropertyPath NUM_ERRORS_PATH = new PropertyPath(NUM_ERRORS_KEY);

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor
      (ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
       PropertyPath updatedProperty, ExecutionContext executionContext) {
      LocalTypeDescriptor type = LocalTypeDescriptor.builder().name("ROOT")
              .properties(IntegerPropertyDescriptor.builder()
                      .key(NUM_ERRORS_KEY)
                      .label("Number of errors")
                      .instructionText("If set to < 0, the errors will not be updated")
                      .refresh(RefreshPolicy.ALWAYS)
                      .build())
              .build();
      final StateGenerator stateGenerator = new StateGenerator(type);
      final boolean setInitialErrors;
      final PropertyState state;
      // A null descriptor marks the first load and gets default state; otherwise state is
      // regenerated from the incoming root state against the same type.
      if (integrationConfigDescriptor == null) {
        setInitialErrors = true;
        state = stateGenerator.generateDefaultState(type);
      } else {
        setInitialErrors = false;
        state = stateGenerator.generateFromExistingState(type, integrationConfigDescriptor.getRootState());
      }

      if (setInitialErrors) {
        // First load sets one root error and one property error on NUM_ERRORS, chained because
        // setError returns the state.
        state.setError("a root error").setErrorAtPath(NUM_ERRORS_PATH, "a property error");
      } else {
        // On later loads a positive value n attaches n copies of the property error, so 3 gives
        // three; zero, negative or null values attach none.
        final Integer numErrors = (Integer) state.getPropertyStateAtPath(NUM_ERRORS_PATH).getValue();
        if (numErrors != null && numErrors > 0) {
          List<String> errors = new LinkedList<>();
          for (int i = 0; i < numErrors; i++) { errors.add("a property error"); }
          state.setErrorsAtPath(NUM_ERRORS_PATH, errors);
        }
        // The value is then always reset to -1, so with RefreshPolicy.ALWAYS the following refresh
        // takes the no-error path unless a new positive number is entered.
        state.setValueAtPath(NUM_ERRORS_PATH, -1);
      }
      return ConfigurationDescriptor.builder()
              .withState(state)
              .withType(type)
              .build();
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor
            connectedSystemConfigDescriptor, ExecutionContext executionContext) {
      // Returns null for any input; this template is only exercised through its configuration.
      return null;
    }
  }
}
