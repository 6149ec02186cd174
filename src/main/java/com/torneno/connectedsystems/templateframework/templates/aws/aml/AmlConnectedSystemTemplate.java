/*
 * Implements the Amazon Machine Learning connected-system template: it builds the designer form,
 * tests the connection, and runs one real-time prediction. Each public override creates a
 * short-lived Delegate bound to the caller's locale or execution context, then forwards the call
 * to it. On a form refresh, the Delegate reads the current state and asks the service for the
 * model list, the chosen model and its latest evaluation. It then rebuilds the root and record
 * types and returns a new state, with any lookup errors attached. On execute, it first writes the
 * endpoint URL and any dynamic model id into the root state, then builds the prediction request
 * and the diagnostics from that same state.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.SdkClientException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.machinelearning.AmazonMachineLearningClient;
import com.amazonaws.services.machinelearning.model.AmazonMachineLearningException;
import com.amazonaws.services.machinelearning.model.DescribeEvaluationsRequest;
import com.amazonaws.services.machinelearning.model.DescribeMLModelsResult;
import com.amazonaws.services.machinelearning.model.Evaluation;
import com.amazonaws.services.machinelearning.model.EvaluationFilterVariable;
import com.amazonaws.services.machinelearning.model.GetMLModelRequest;
import com.amazonaws.services.machinelearning.model.GetMLModelResult;
import com.amazonaws.services.machinelearning.model.MLModel;
import com.amazonaws.services.machinelearning.model.PredictRequest;
import com.amazonaws.services.machinelearning.model.PredictResult;
import com.amazonaws.services.machinelearning.model.Prediction;
import com.amazonaws.util.json.Jackson;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.contracts.DateLocalizer;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.templates.shared.InternalConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.shared.PropertyStateUtils;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;
import com.torneno.core.expr.portable.string.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class represents an template for an Connected System that provides a Integration connecting to an Amazon Machine
 * Learning ML Model.
 */
public final class AmlConnectedSystemTemplate extends InternalConnectedSystemTemplate {
    /**
     * Template id passed into the info object built by getInfo.
     */
    public static final String PLUGIN_ID = "system.aws.ml";
    /**
     * Key of the second read-only "deprecated" text field placed at the top of the root type.
     */
    public static final String AML_DEPRECATED_KEY = "deprecatedKey";
    /**
     * Key of the first read-only "deprecated" field; it is listed as a connected-system key but is
     * skipped when request diagnostics are built.
     */
    public static final String AML_DEPRECATED_CS_KEY = "deprecatedCsKey";
    /**
     * Resolves the map of properties inside a wrapped state, i.e. the root holding every form
     * field.
     */
    private static final PropertyPath PATH_TO_ROOT = new PropertyPath("root");
    /**
     * Compared with the updated property path to detect that the user just picked a different
     * model.
     */
    private static final PropertyPath PATH_TO_MODEL_ID = new PropertyPath("root", "modelId");
    /**
     * Hidden field that remembers the display label of the chosen model between refreshes.
     */
    private static final PropertyPath PATH_TO_MODEL_LABEL = new PropertyPath("root", "amlModelLabel");
    /**
     * Boolean toggle that decides whether the dynamicModelId field is shown and whether execute
     * uses it.
     */
    private static final PropertyPath PATH_TO_CONFIGURE_DYNAMIC_MODEL = new PropertyPath("root", "toggleConfigureDynamicModel");
    /**
     * Returned by getConnectedSystemKeys and walked in this order to fill the connected-system
     * half of the request diagnostics.
     */
    private static final String[] CONNECTED_SYSTEM_KEYS = {AML_DEPRECATED_CS_KEY, "accessKey", "secretAccessKey", "region"};
    /**
     * Added to the request diagnostics for every execution, after the connected-system entries.
     */
    private static final String[] INTEGRATION_DATA_KEYS = {"modelId", "record", "modelEndpointUrl"};
    public static final String ROOT_TYPE_DESCRIPTOR_NAME = "AwsMlConfiguration";
    /**
     * Name under which the record type is stored in a descriptor; it is used to recover the
     * previous record type when a refresh fails.
     */
    private static final String RECORD_TYPE_DESCRIPTOR_NAME = "Record";
    /**
     * Source of every client used by both configuration lookups and prediction.
     */
    private final AmazonMachineLearningClientFactory amazonMachineLearningClientFactory;
    private final AmlConnectionTester amlConnectionTester;
    private final DateLocalizer dateLocalizer;

    /**
     * Stores the three collaborators; the per-call Delegate objects read them through the
     * enclosing instance.
     */
    public AmlConnectedSystemTemplate(AmazonMachineLearningClientFactory amazonMachineLearningClientFactory, AmlConnectionTester amlConnectionTester, DateLocalizer dateLocalizer) {
        this.amazonMachineLearningClientFactory = amazonMachineLearningClientFactory;
        this.amlConnectionTester = amlConnectionTester;
        this.dateLocalizer = dateLocalizer;
    }

    @Override
    public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {
        // The locale-only Delegate has no execution context, which is enough here because getInfo
        // reads only localized text.
        Delegate delegate = new Delegate(locale);
        return delegate.getInfo();
    }

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
        // A new Delegate per call makes labels and errors follow the designer locale of this
        // particular context.
        Delegate delegate = new Delegate(executionContext);
        return delegate.getConfigurationDescriptor(currentConfigurationDescriptor, updatedProperty);
    }

    @Override
    public IntegrationResponse execute(final ConfigurationDescriptor configurationDescriptor, final ExecutionContext executionContext) {
        Delegate delegate = new Delegate(executionContext);
        return delegate.execute(configurationDescriptor);
    }

    @Override
    public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
        Delegate delegate = new Delegate(executionContext);
        return delegate.testConnection(configurationDescriptor);
    }

    @Override
    public Set<String> getConnectedSystemKeys() {
        // Builds a fresh set on each call, so callers cannot alter the shared key array through
        // it.
        return new HashSet<>(Arrays.asList(CONNECTED_SYSTEM_KEYS));
    }

    /**
     * Per-call helper that pairs an internationalizer with the execution context and does all of
     * the template's work.
     */
    private class Delegate {
        /**
         * Supplies every label, instruction text and placeholder for the locale chosen at
         * construction.
         */
        private final AmlInternationalizer amlInternationalizer;
        /**
         * Null when built from a Locale; the configuration, execute and test paths all read it.
         */
        private final ExecutionContext executionContext;

        public Delegate(ExecutionContext executionContext) {
            this.executionContext = executionContext;
            // Uses the designer locale of the context, so the text shown in the form matches the
            // person editing it.
            this.amlInternationalizer = new AmlInternationalizer(executionContext.getDesignerLocale());
        }

        public Delegate(Locale locale) {
            // Only getInfo is reached through this constructor.
            this.executionContext = null;
            this.amlInternationalizer = new AmlInternationalizer(locale);
        }

        public LegacyConnectedSystemTemplateInfo getInfo() {
            // Single logo entry handed to the template info.
            final List<String> logoPathsList = Arrays.asList("obj_outbound_integration_aml80px.png");
            String displayName = "Amazon Machine Learning";
            String description = amlInternationalizer.getCsInfoDescription();
            return new LegacyConnectedSystemTemplateInfo(PLUGIN_ID, displayName, description, logoPathsList);
        }

        /**
         * Rebuilds the whole form on each refresh. It fetches service data, derives the record
         * type from the model schema, regenerates the state against the new types, and collects
         * every lookup failure as a form error rather than letting it escape.
         */
        public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configurationDescriptor, final PropertyPath updatedProperty) {
            Map<String, PropertyState> currentState = new HashMap<>();
            LocalTypeDescriptor oldRecordType = null;
            // A null descriptor means the form is opened for the first time, so the state starts
            // empty and there is no previous record type to fall back on.
            if (configurationDescriptor != null) {
                currentState = configurationDescriptor.getState();
                oldRecordType = (LocalTypeDescriptor) configurationDescriptor.getTypes().get(RECORD_TYPE_DESCRIPTOR_NAME);
            }
            AmlValidationProvider amlValidationProvider = new AmlValidationProvider(amlInternationalizer);
            MlModelMetadataFormatter mlModelMetadataFormatter = new MlModelMetadataFormatter(amlInternationalizer, dateLocalizer);

            // Wraps the raw map in a state so that paths starting with "root", such as
            // root/modelId, can be resolved against it.
            final PropertyState rootState = DomainSpecificLanguage.state().setValue(currentState);
            List<MLModel> amazonModelList = new ArrayList<>();
            List<AmlDataSchema> recordAttributes = new ArrayList<>();
            List<String> amlErrors = new ArrayList<>();

            Optional<GetMLModelResult> modelResult = Optional.empty();
            Optional<Evaluation> evaluation = Optional.empty();

            //Attempt to retrieve the list of possible model ids
            try {
                // The three calls run in sequence. An exception from any one skips the rest, so
                // the model result and evaluation stay empty when listing models fails. Missing
                // credentials are detected before any client is built.
                amazonModelList = retrieveMlModelList(rootState, executionContext.getProxyConfigurationData());
                modelResult = getOptionalAmlObject(rootState, executionContext.getProxyConfigurationData(), this::retrieveModelResult);
                evaluation = getOptionalAmlObject(rootState, executionContext.getProxyConfigurationData(), this::retrieveEvaluation);
            } catch (AmazonMachineLearningException e) {
                amlErrors.add(amlValidationProvider.getLocalizedConnectedSystemError(e));
            } catch (AmlTemplateMissingFieldsException e) {
                // Each empty connected-system field becomes its own localized "required" error.
                amlErrors.addAll(amlValidationProvider.getLocalizedConnectedSystemRequiredFields(e.getComponentsNotFound()));
            } catch (SdkClientException e) {
                // Client-side SDK failures are reported with the same localized connected-system
                // message as service errors.
                amlErrors.add(amlValidationProvider.getLocalizedConnectedSystemError(e));
            }
            // Worked out before the types are built because the metadata field label embeds the
            // model label.
            String modelLabel = getModelLabel(updatedProperty, rootState, modelResult);
            LocalTypeDescriptor recordType;

            //Attempt to retrieve the list of fields in the record
            if (!amlErrors.isEmpty() && oldRecordType != null) {
                recordType = oldRecordType;
            } else {
                if (modelResult.isPresent()) {
                    // The record fields come from the chosen model's schema, without its target
                    // attribute.
                    recordAttributes = getRecordAttributesFromModel(modelResult.get());
                }

                /* Will create a StructuredType for the Record field out of the model schema.
                If no model is present, the attribute list will be [], creating an empty object. */
                recordType = buildRecordTypeDescriptor(recordAttributes);
            }

            // Builds the root type around the record type just chosen, so both descriptors
            // describe the same record shape.
            LocalTypeDescriptor rootTypeDescriptor = buildRootTypeDescriptor(rootState, amazonModelList, recordType, modelLabel);

            // The state is regenerated first; label, metadata and the dynamic id default are then
            // written on top of it. Doing this in the other order would let the regeneration
            // overwrite those values.
            PropertyState newState = generateState(rootTypeDescriptor, recordType, rootState);
            // The label is written only when the model selection itself changed.
            newState = addModelLabel(updatedProperty, modelLabel, newState);
            // Metadata is recomputed on every refresh, so it follows the current model and its
            // latest evaluation.
            newState  = addModelMetadata(mlModelMetadataFormatter, modelResult, evaluation, newState);
            // Seeds the dynamic model id from the selected model once the toggle has a value.
            newState = addDynamicModelValueToState(newState);
            // Errors are added after any earlier errors were cleared during state generation, so
            // only this pass's failures are shown.
            newState.addErrors(amlErrors);
            // The record type is registered alongside the root type because the root's record
            // property refers to it.
            ConfigurationDescriptor newConfigDescriptor = ConfigurationDescriptor.builder()
                    .withTypes(new LocalTypeDescriptor[] { rootTypeDescriptor, recordType })
                    .withState(newState)
                    .build();

            if (!amlErrors.isEmpty()) {
                // When any lookup failed, the built descriptor is handed on together with the
                // error list and root type instead of being returned as it is.
                return disableNonsharedProperties(newConfigDescriptor, amlErrors, rootTypeDescriptor);
            }

            return newConfigDescriptor;
        }

        /**
         * Works on the unwrapped root state, hence paths without "root". When the toggle holds any
         * value, true or false, dynamicModelId is set to the current modelId, but only if it is
         * absent. Example: modelId "m1" with no dynamic id gives dynamicModelId "m1"; a later
         * switch to "m2" leaves it at "m1".
         */
        private PropertyState addDynamicModelValueToState(PropertyState newState) {
            Boolean configureDynamicModelValue = (Boolean) newState.getValueAtPath(new PropertyPath("toggleConfigureDynamicModel"));
            String modelValue = (String) PropertyStateUtils.getValueForKey(newState, "modelId");
            if (configureDynamicModelValue != null) {
                Map<String, PropertyState> rootStateMap = (Map<String, PropertyState>) newState.getValue();
                PropertyState textPropertyDefaultState = DomainSpecificLanguage.value(modelValue);
                rootStateMap.putIfAbsent("dynamicModelId", textPropertyDefaultState);
            }
            return newState;
        }

        /**
         * Derives the label from the fetched model only when modelId was the updated property,
         * using its name or else its id. Example: name null and id "ml-7" gives "ml-7", and a
         * failed fetch gives "". Any other refresh reuses the stored hidden label, or "" if there
         * is none.
         */
        private String getModelLabel(PropertyPath updatedProperty, PropertyState rootState, Optional modelResult) {
            String modelLabel;
            if (PATH_TO_MODEL_ID.equals(updatedProperty)) {
                Function<GetMLModelResult, String> getLabelFunction = mlModel -> Optional.ofNullable(mlModel.getName()).orElseGet(mlModel::getMLModelId);
                modelLabel = (String) modelResult.map(getLabelFunction).orElse("");
            } else {
                modelLabel = (String) Optional.ofNullable(rootState.getValueAtPath(PATH_TO_MODEL_LABEL)).orElse("");
            }

            return modelLabel;
        }

        /**
         * An empty model result or evaluation is passed on as is; the formatter decides the text
         * for those cases.
         */
        private PropertyState addModelMetadata(MlModelMetadataFormatter mlModelMetadataFormatter, Optional modelResult, Optional evaluation, PropertyState newState) {
            String modelMetadata = mlModelMetadataFormatter.getFormattedModelMetadata(modelResult, evaluation);
            newState = newState.setValueAtPath(new PropertyPath("modelMetadata"), modelMetadata);
            return newState;
        }

        /**
         * On other refreshes the hidden label keeps whatever value state generation carried over.
         */
        private PropertyState addModelLabel(PropertyPath updatedProperty, String modelLabel, PropertyState newState) {
            if (PATH_TO_MODEL_ID.equals(updatedProperty)) {
                newState = newState.setValueAtPath(new PropertyPath("amlModelLabel"), modelLabel);
            }
            return newState;
        }

        /**
         * Throws the missing-fields exception, listing each empty credential field, before any
         * client is built; otherwise it returns every model the service lists.
         */
        private List<MLModel> retrieveMlModelList(PropertyState rootState, ProxyConfigurationData proxyConfig) throws AmazonMachineLearningException, AmlTemplateMissingFieldsException {
            AwsMLConnectedSystemInfo awsMLConnectedSystemInfo = getAwsCsInfo(rootState);

            if (awsMLConnectedSystemInfo.areFieldsPresent()) {
                AmazonMachineLearningClient amazonMachineLearningClient = buildClientGivenState(awsMLConnectedSystemInfo, proxyConfig);
                return getAmazonModelList(amazonMachineLearningClient);
            } else {
                throw new AmlTemplateMissingFieldsException(awsMLConnectedSystemInfo.getEmptyFields());
            }
        }

        /**
         * Starts from the fixed credential and hidden fields, then appends in order the model
         * chooser, the metadata, the dynamic toggle, the optional dynamic id field and, last, the
         * record.
         */
        private LocalTypeDescriptor buildRootTypeDescriptor(PropertyState rootState, List<MLModel> amazonModelList, LocalTypeDescriptor recordType, String modelLabel) {
            LocalTypeDescriptor.Builder rootTypeBuilder = generateRootTypeBuilder();

            TextPropertyDescriptor modelIdDescriptor = getMLModelsPropertyDescriptor(amazonModelList);
            TextPropertyDescriptor modelMetadataDescriptor = getModelMetadataTextDescriptor(modelLabel);

            // Append the toggle that shows modelID toggle for dynamically generating ModelId
            BooleanPropertyDescriptor configureDynamicModelIdDescriptor = createConfigureDynamicModelDescriptor();

            rootTypeBuilder.property(modelIdDescriptor)
                    .property(modelMetadataDescriptor)
                    .property(configureDynamicModelIdDescriptor);

            // Appends the Input string modelId field only if the configureDynamicModelId toggle is on
            rootTypeBuilder = addDynamicModelId(rootTypeBuilder, rootState);


            // Example: an empty model list, or modelId null or "", makes the record read-only.
            boolean isReadOnly = isRecordReadOnly(rootState, amazonModelList);
            rootTypeBuilder = addRecordPropertyToTypeDescriptor(recordType, rootTypeBuilder, isReadOnly);

            return rootTypeBuilder.build();
        }

        /**
         * The field is added only when the toggle is explicitly true; null or false leaves it out.
         * Its state value is still seeded elsewhere, so it reappears with that value when the
         * toggle is turned on.
         */
        private LocalTypeDescriptor.Builder addDynamicModelId(LocalTypeDescriptor.Builder rootTypeBuilder, PropertyState rootState) {
            Boolean configureDynamicModelValue = (Boolean) rootState.getValueAtPath(PATH_TO_CONFIGURE_DYNAMIC_MODEL);
            if (configureDynamicModelValue != null && configureDynamicModelValue) {
                TextPropertyDescriptor dynamicModelIdPropertyDescriptor = DomainSpecificLanguage.textProperty()
                        .key("dynamicModelId")
                        .label(amlInternationalizer.getLabelTextByKey("dynamicModelId"))
                        .instructionText(amlInternationalizer.getInstructionsTextByKey("dynamicModelId"))
                        .isExpressionable(true)
                        .build();
                rootTypeBuilder.property(dynamicModelIdPropertyDescriptor);
            }

            return rootTypeBuilder;
        }

        /**
         * Read-only text field sharing the localized "deprecated" label; only the key differs
         * between the two uses.
         */
        private TextPropertyDescriptor getDeprecatedTextDescriptor(String key) {
            String label = amlInternationalizer.getLabelTextByKey("deprecated");
            TextPropertyDescriptor deprecatedDescriptor = DomainSpecificLanguage.textProperty()
                    .key(key)
                    .label(label)
                    .isReadOnly(true)
                    .build();
            return deprecatedDescriptor;
        }

        /**
         * An empty or null label gives the generic metadata label. Example: label "Churn" gives
         * the "modelMetadataFor" message filled with "Churn".
         */
        private TextPropertyDescriptor getModelMetadataTextDescriptor(String modelLabel) {
            String labelForModelMetadataDescriptor = modelLabel == null || modelLabel.isEmpty() ? amlInternationalizer.getLabelTextByKey("modelMetadata") :
                    amlInternationalizer.getLabelTextByKeyWithParams("modelMetadataFor", modelLabel);

            TextPropertyDescriptor modelMetadataDescriptor = DomainSpecificLanguage.textProperty()
                    .key("modelMetadata")
                    .label(labelForModelMetadataDescriptor)
                    .isReadOnly(true)
                    .build();

            return modelMetadataDescriptor;
        }

        /**
         * True when no models were listed, for example after a failed lookup, or when no model id
         * is selected.
         */
        private boolean isRecordReadOnly(PropertyState rootState, List<MLModel> amazonModelList) {
            String modelFieldValue = (String) rootState.getValueAtPath(PATH_TO_MODEL_ID);
            boolean isModelNotSelected = Strings.isNullOrEmpty(modelFieldValue);

            return (amazonModelList.size() == 0) || (isModelNotSelected);
        }

        /**
         * The record is required and accepts expressions; only its read-only flag depends on the
         * current state.
         */
        private LocalTypeDescriptor.Builder addRecordPropertyToTypeDescriptor(LocalTypeDescriptor recordType, LocalTypeDescriptor.Builder rootTypeBuilder, boolean isReadOnly) {
            rootTypeBuilder = rootTypeBuilder.property(DomainSpecificLanguage.localTypeProperty(recordType)
                    .key("record")
                    .label(amlInternationalizer.getLabelTextByKey("record"))
                    .isReadOnly(isReadOnly)
                    .isRequired(true)
                    .isExpressionable(true)
                    .description(amlInternationalizer.getLabelTextByKey("recordHelpTooltip"))
                    .build());
            return rootTypeBuilder;
        }

        /**
         * Makes one describeMLModels call with no request settings and returns its result list as
         * is.
         */
        private List<MLModel> getAmazonModelList(AmazonMachineLearningClient amazonMachineLearningClient) throws AmazonMachineLearningException {
            DescribeMLModelsResult describeMLModelsResult = amazonMachineLearningClient.describeMLModels();
            return describeMLModelsResult.getResults();
        }

        /**
         * Each schema attribute becomes one property through the converter. An empty list gives a
         * record type with no properties.
         */
        private LocalTypeDescriptor buildRecordTypeDescriptor(List<AmlDataSchema> attributeNames) {
            List<PropertyDescriptor> attributeProperties = attributeNames.stream()
                    .map(AmlDataSchemaConverter::convertToPropertyDescriptor)
                    .collect(Collectors.toList());
            return DomainSpecificLanguage.type().name(RECORD_TYPE_DESCRIPTOR_NAME).properties(attributeProperties).build();
        }

        /**
         * Shared guard for model and evaluation lookups. It returns empty when the root map or
         * modelId entry is absent, when credentials are incomplete, or when the id is null or "".
         * Unlike the model listing, it never throws for missing fields.
         */
        private <T> Optional<T> getOptionalAmlObject(PropertyState rootState, ProxyConfigurationData proxyConfigurationData, BiFunction<AmazonMachineLearningClient, String, Optional<T>> optionalRetriever) {
            Map<String, PropertyState> rootMap = (Map<String, PropertyState>) rootState.getValueAtPath(PATH_TO_ROOT);
            if (rootMap == null) {
                return Optional.empty();
            }

            AwsMLConnectedSystemInfo amlInfo = getAwsCsInfo(rootState);

            PropertyState modelIdState = rootMap.get("modelId");
            if (modelIdState == null) {
                return Optional.empty();
            }
            String modelId = (String) modelIdState.getValue();

            if (!amlInfo.areFieldsPresent() || Strings.isNullOrEmpty(modelId)) {
                return Optional.empty();
            }

            AmazonMachineLearningClient amazonMachineLearningClient = amazonMachineLearningClientFactory.getAmazonMachineLearningClient(amlInfo, proxyConfigurationData);
            return optionalRetriever.apply(amazonMachineLearningClient, modelId);
        }

        private Optional<Evaluation> retrieveEvaluation(AmazonMachineLearningClient amlClient, String modelId) {
            // Asks only for evaluations whose model id equals the given id.
            DescribeEvaluationsRequest evaluationsRequestWithFilter = new DescribeEvaluationsRequest()
                    .withFilterVariable(EvaluationFilterVariable.MLModelId)
                    .withEQ(modelId);

            // Keeps the newest by creation time. Example: evaluations created at 10:00 and 11:00
            // give the 11:00 one; none gives empty.
            return amlClient.describeEvaluations(evaluationsRequestWithFilter).getResults().stream()
                    .max(Comparator.comparing(Evaluation::getCreatedAt));
        }

        private Optional<GetMLModelResult> retrieveModelResult(AmazonMachineLearningClient amlClient, String modelId) {
            // Requests the verbose form of the model; getRecordAttributesFromModel reads the
            // schema from this result.
            GetMLModelRequest getMLModelRequest = new GetMLModelRequest()
                    .withMLModelId(modelId)
                    .withVerbose(true);
            GetMLModelResult getMLModelResult = amlClient.getMLModel(getMLModelRequest);
            return Optional.ofNullable(getMLModelResult);
        }

        /**
         * A model without a schema gives no record fields. Otherwise the schema JSON is parsed and
         * the target attribute is dropped, since it is the value being predicted rather than an
         * input. Example: attributes age, income and churn with target churn give two fields, age
         * and income.
         */
        private List<AmlDataSchema> getRecordAttributesFromModel(GetMLModelResult model) {
            String schema = model.getSchema();
            if (schema == null) {
                return Collections.emptyList();
            }

            Map<String, Object> map = Jackson.fromJsonString(schema, Map.class);

            // Read as a string and compared with each attribute's "attributeName" entry.
            String targetAttributeName = (String) map.get("targetAttributeName");
            List<Map<String, String>> attributes = (List<Map<String, String>>) map.get("attributes");
            String attributeNameField = "attributeName";
            // Keeps each attribute's name and type pair, in schema order.
            List<AmlDataSchema> recordAttributes = attributes.stream()
                    .filter(attr -> !targetAttributeName.equals(attr.get(attributeNameField)))
                    .map(attr -> new AmlDataSchema(attr.get(attributeNameField), attr.get("attributeType")))
                    .collect(Collectors.toList());

            return recordAttributes;
        }

        /**
         * Generates a LocalTypeDescriptor.Builder based on the below fields. Used in getConfigurationDescriptor
         * @return LocalTypeDescriptor.Builder
         */
        private LocalTypeDescriptor.Builder generateRootTypeBuilder() {
            // The credential fields use RefreshPolicy.NEVER, so typing keys does not trigger a
            // refresh on each edit. Region offers two fixed choices, and the label and endpoint
            // fields are hidden and filled only by code.
            LocalTypeDescriptor.Builder builder = DomainSpecificLanguage.type().name(ROOT_TYPE_DESCRIPTOR_NAME).properties(
                    getDeprecatedTextDescriptor(AML_DEPRECATED_CS_KEY),
                    getDeprecatedTextDescriptor(AML_DEPRECATED_KEY),
                    DomainSpecificLanguage.textProperty()
                            .key("accessKey")
                            .label(amlInternationalizer.getLabelTextByKey("accessKey"))
                            .instructionText(amlInternationalizer.getInstructionsTextByKey("accessKey"))
                            .refresh(RefreshPolicy.NEVER)
                            .isImportCustomizable(true)
                            .build(),
                    DomainSpecificLanguage.encryptedTextProperty()
                            .key("secretAccessKey")
                            .label(amlInternationalizer.getLabelTextByKey("secretAccessKey"))
                            .masked(true)
                            .refresh(RefreshPolicy.NEVER)
                            .isImportCustomizable(true)
                            .build(),
                    DomainSpecificLanguage.textProperty()
                            .key("region")
                            .label(amlInternationalizer.getLabelTextByKey("region"))
                            .isImportCustomizable(true)
                            .placeholder(amlInternationalizer.getLabelTextByKey("regionPlaceholder"))
                            .choices(
                                    DomainSpecificLanguage.choice()
                                            .name("US East 1")
                                            .value(Regions.US_EAST_1.getName())
                                            .build(),
                                    DomainSpecificLanguage.choice()
                                            .name("EU West 1")
                                            .value(Regions.EU_WEST_1.getName())
                                            .build()
                            ).build(),
                    DomainSpecificLanguage.textProperty()
                            .key("amlModelLabel")
                            .isHidden(true)
                            .build(),
                    DomainSpecificLanguage.textProperty()
                            .key("modelEndpointUrl")
                            .isHidden(true)
                            .build()
            );
            return builder;
        }

        /**
         * Refresh ALWAYS makes a model pick rerun getConfigurationDescriptor with modelId as the
         * updated path, which is what refreshes the label and record fields. The field does not
         * accept expressions; the dynamic id field covers that case.
         */
        private TextPropertyDescriptor getMLModelsPropertyDescriptor(List<MLModel> mlModelList) {
            TextPropertyDescriptor.TextPropertyDescriptorBuilder modelPropertyBuilder = DomainSpecificLanguage.textProperty()
                    .key("modelId")
                    .label(amlInternationalizer.getLabelTextByKey("modelId"))
                    .isExpressionable(false)
                    .isRequired(true)
                    .description(amlInternationalizer.getLabelTextByKey("modelHelpTooltip"))
                    .placeholder(amlInternationalizer.getLabelTextByKey("modelPlaceholder"))
                    .refresh(RefreshPolicy.ALWAYS);

            if (mlModelList.size() == 0) {
                // With no models the field becomes read-only with an empty choice list, for
                // example when credentials are wrong.
                return modelPropertyBuilder
                        .choices()
                        .isReadOnly(true)
                        .build();
            }

            // Each choice shows the model name, falling back to the id when the name is null, and
            // stores the id as its value.
            List<Choice> choices = mlModelList.stream()
                    .map(mlModel -> DomainSpecificLanguage.choice()
                            .name(Optional.ofNullable(mlModel.getName()).orElseGet(mlModel::getMLModelId))
                            .value(mlModel.getMLModelId()).build())
                    .collect(Collectors.toList());

            modelPropertyBuilder.choices(choices.toArray(new Choice[0]));

            return modelPropertyBuilder.build();
        }

        /**
         * Refresh ALWAYS makes flipping the toggle rebuild the root type, which adds or removes
         * the dynamicModelId field.
         */
        public BooleanPropertyDescriptor createConfigureDynamicModelDescriptor() {
            BooleanPropertyDescriptor configureDynamicModelPropertyDescriptor = DomainSpecificLanguage.booleanProperty()
                    .key("toggleConfigureDynamicModel")
                    .label(amlInternationalizer.getLabelTextByKey("toggleConfigureDynamicModel"))
                    .instructionText(amlInternationalizer.getInstructionsTextByKey("toggleConfigureDynamicModel"))
                    .refresh(RefreshPolicy.ALWAYS)
                    .build();
            return configureDynamicModelPropertyDescriptor;
        }

        /**
         * This method generates the current state. If the current state is "empty", a default state will be
         * generated based on the rootType. Else,
         * a somewhat more complicated way of populating/generating a State
         * is followed, because we cannot have Tokens in the state and we want to maintain
         * user changes.
         */
        private PropertyState generateState(LocalTypeDescriptor rootType, LocalTypeDescriptor recordType, PropertyState rootState) {
            // Uses both types so the record subtree can be regenerated against the record type.
            StateGenerator stateGenerator = new NonTokenizingStateGenerator(rootType, recordType);

            // An empty map means a first open, so a default state is generated from the root type.
            if (((Map<String, PropertyState>) rootState.getValue()).isEmpty()) {
                return stateGenerator.generateDefaultState(rootType).clearErrors();
            } else {
                PropertyState propertyStateAtRoot = rootState.getPropertyStateAtPath(PATH_TO_ROOT);
                // Drops errors left over from the previous refresh before this pass adds its own.
                propertyStateAtRoot.clearErrors();
                PropertyPath pathToRecord = new PropertyPath("record");
                // Only the record subtree is regenerated against the possibly changed record type;
                // the other fields keep their current values.
                PropertyState recordState = stateGenerator.generateFromExistingState(recordType, propertyStateAtRoot, pathToRecord);

                // Writes the record back into the same inner state object, which is also reachable
                // from the passed-in root state.
                propertyStateAtRoot.setValueAtPath(pathToRecord, recordState.getValue());
                return propertyStateAtRoot;
            }
        }

        /**
         * Reads only the connected-system fields from the state and leaves the check to the
         * tester, together with the execution context.
         */
        public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor) {
            Map<String, PropertyState> currentState = configurationDescriptor.getState();
            final PropertyState rootState = DomainSpecificLanguage.state().setValue(currentState);
            AwsMLConnectedSystemInfo awsMLConnectedSystemInfo = getAwsCsInfo(rootState);
            return amlConnectionTester.testConnection(awsMLConnectedSystemInfo, executionContext);
        }

        /**
         * Runs one prediction and always returns a response with a diagnostic. Any exception,
         * including missing credentials, becomes an error response instead of being thrown.
         */
        public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor) {
            Map<String, Object> dictionary = null;
            IntegrationError runtimeError = null;
            final PropertyState rootState = configurationDescriptor.getRootState();
            final String region = (String) PropertyStateUtils.getValueForKey(rootState, "region");
            final String modelEndpointUrl = String.format(System.getProperty("aws.ml.realtime.url", "https://realtime.machinelearning.%s.amazonaws.com"), region);
            // Stored in the state so that predict and the request diagnostics both read the same
            // URL.
            setNewValueAtRoot(rootState, "modelEndpointUrl", modelEndpointUrl);
            // Must run before the diagnostics are built and before predict, so that both see the
            // dynamic model id in place of the chosen one.
            updateModelIdIfConfigureDynamicModelEnabled(rootState);
            final String awsKey = (String) PropertyStateUtils.getValueForKey(rootState, "accessKey");
            final String awsSecret = (String) PropertyStateUtils.getValueForKey(rootState, "secretAccessKey");
            // Built from the same key, secret and region that predict later reads again from the
            // state.
            AwsMLConnectedSystemInfo awsMLConnectedSystemInfo = new AwsMLConnectedSystemInfo(awsKey, awsSecret, region);
            //Building integration Diagnostics request.
            Map<String, Object> requestTabDictionary = buildRequestTabDictionary(rootState, executionContext);

            //Building integration Diagnostics response.
            long amlStartTime = System.currentTimeMillis();
            IntegrationResponse.Builder integrationResponseBuilder;
            IntegrationDesignerDiagnostic integrationDesignerDiagnostic;

            // Timing starts before the try, so the measured time includes client creation and the
            // network call.
            try {
                if (awsMLConnectedSystemInfo.areFieldsPresent()) {
                    PredictResult predictResult = predict(rootState, executionContext.getProxyConfigurationData());
                    long amlEndTime = System.currentTimeMillis();
                    dictionary = generateAmazonPrediction(predictResult);
                    // Elapsed milliseconds of the prediction, reported in the success diagnostic.
                    long totalTime = (amlEndTime - amlStartTime);
                    integrationDesignerDiagnostic = IntegrationDesignerDiagnosticFactory.createIntegrationDesignerDiagnosticSuccessCase(predictResult, requestTabDictionary,
                            executionContext, totalTime);
                    integrationResponseBuilder = IntegrationResponse.forSuccess(dictionary);
                } else {
                    // Thrown inside the try so that missing credentials go through the same catch
                    // and produce an error response with diagnostics.
                    throw new AmlTemplateMissingFieldsException(awsMLConnectedSystemInfo.getEmptyFields());
                }
            }
            catch (Exception exception) {
                // Time is taken here so failures also report how long the attempt ran.
                long amlEndTime = System.currentTimeMillis();
                // Two errors are built: the one without a locale goes into the response, and the
                // one built with the designer locale goes into the diagnostic.
                runtimeError = new AmlExceptionProvider().toIntegrationError(exception);
                IntegrationError internationalizedError = new AmlExceptionProvider(executionContext.getDesignerLocale()).toIntegrationError(exception);
                long totalTime = (amlEndTime - amlStartTime);
                integrationDesignerDiagnostic = IntegrationDesignerDiagnosticFactory.createIntegrationDesignerDiagnosticErrorCase(internationalizedError, exception, requestTabDictionary,
                        executionContext, totalTime);
                integrationResponseBuilder = IntegrationResponse.forError(runtimeError);
            }
            // Both branches set the builder and the diagnostic, so this line is reached with both
            // assigned.
            return integrationResponseBuilder.withDiagnostic(integrationDesignerDiagnostic).build();
        }

        /**
         * Puts a new wrapped value into the state's own map, replacing any existing entry; the
         * state value must be a mutable map.
         */
        public void setNewValueAtRoot(PropertyState propertyState, String key, Object value) {
            Map<String, PropertyState> stateMap = (Map<String, PropertyState>) propertyState.getValue();
            stateMap.put(key, DomainSpecificLanguage.state().setValue(value));
        }

        /**
         * Labels localized through the internationalizer serve as the map keys. Connected-system
         * values appear only when the context has access to the connected system; the secret is
         * shown as asterisks and the deprecated key is skipped. The integration keys are always
         * added.
         */
        private Map<String, Object> buildRequestTabDictionary(PropertyState propertyState, ExecutionContext context) {
            ImmutableMap.Builder<String, Object> requestMapBuilder = ImmutableMap.builder();
            if (context.hasAccessToConnectedSystem()) {
                Arrays.stream(CONNECTED_SYSTEM_KEYS).forEach(key -> {
                    if (key.equals("secretAccessKey")) {
                        requestMapBuilder.put(amlInternationalizer.getLabelTextByKey(key), "**********");
                    } else if (!key.equals("deprecatedCsKey")) {
                        requestMapBuilder.put(amlInternationalizer.getLabelTextByKey(key), propertyState.getValueAtPath(new PropertyPath(key)));
                    }
                });
            }
            Arrays.stream(INTEGRATION_DATA_KEYS).forEach(k -> populateRequestMapBuilder(requestMapBuilder, propertyState, k));
            return requestMapBuilder.build();

        }

        /**
         * The record is flattened from wrapped states to plain values, and a missing record gives
         * an empty map. Every other key is read directly from the state.
         */
        private void populateRequestMapBuilder(ImmutableMap.Builder<String, Object> requestMapBuilder, PropertyState propertyState, String keyName) {
            final Object value;
            if ("record".equals(keyName)) {
                Map<String, PropertyState> mapValue = (Map<String, PropertyState>) PropertyStateUtils.getValueForKey(propertyState, "record");
                Map<String, Object> outputMap = Maps.newHashMap();
                if (mapValue != null) {
                    for (Map.Entry<String, PropertyState> entry : mapValue.entrySet()) {
                        outputMap.put(entry.getKey(), entry.getValue().getValue());
                    }
                }
                value = outputMap;
            } else {
                value = PropertyStateUtils.getValueForKey(propertyState, keyName);
            }
            requestMapBuilder.put(amlInternationalizer.getLabelTextByKey(keyName), value);
        }

        /**
         * When the toggle is true, dynamicModelId overwrites modelId in place, even if it is null.
         * Example: modelId "m1" and dynamicModelId "m9" leave modelId "m9" for the request.
         */
        private void updateModelIdIfConfigureDynamicModelEnabled(PropertyState propertyState) {
            Boolean enableDynamicModel = (Boolean) PropertyStateUtils.getValueForKey(propertyState, "toggleConfigureDynamicModel");
            if (enableDynamicModel != null && enableDynamicModel) {
                String dynamicModelIdValue = (String) PropertyStateUtils.getValueForKey(propertyState, "dynamicModelId");
                PropertyStateUtils.setValueAtKey(propertyState, "modelId", dynamicModelIdValue);
            }
        }

        /**
         * Every record value is sent as text through String.valueOf, so 42 becomes "42" and a null
         * value becomes "null". A missing record sends an empty record.
         */
        private PredictResult predict(PropertyState rootState, ProxyConfigurationData proxyConfigurationData) {
            Map<String, String> amazonPredictionRecord = new HashMap<>();
            Map<String, PropertyState> awsMLRecord = (Map<String, PropertyState>) PropertyStateUtils.getValueForKey(rootState, "record");
            awsMLRecord = (awsMLRecord == null) ? new HashMap<>() : awsMLRecord;
            for (Map.Entry<String, PropertyState> entry : awsMLRecord.entrySet()) {
                PropertyState state = entry.getValue();
                Object unwrappedValue = (state == null) ? null : state.getValue();
                amazonPredictionRecord.put(entry.getKey(), String.valueOf(unwrappedValue));
            }
            // A new client is obtained from the factory using the credentials currently in the
            // state.
            AmazonMachineLearningClient machineLearningClient = buildClientGivenConnectedSystem(rootState, proxyConfigurationData);
            PredictRequest predictRequest = new PredictRequest();
            // Uses modelId as it stands after the dynamic id substitution done in execute.
            predictRequest.setMLModelId((String) PropertyStateUtils.getValueForKey(rootState, "modelId"));
            String modelEndpointUrl = (String) PropertyStateUtils.getValueForKey(rootState, "modelEndpointUrl");
            // The endpoint URL was written into the state at the start of execute.
            predictRequest.setPredictEndpoint(modelEndpointUrl);
            predictRequest.setRecord(amazonPredictionRecord);
            PredictResult predictResult = machineLearningClient.predict(predictRequest);

            return predictResult;
        }

        //Centralized Method to Build Amazon client. Used mostly in predict() method.
        private AmazonMachineLearningClient buildClientGivenConnectedSystem(PropertyState rootState, ProxyConfigurationData proxyConfig) {
            // Reads the key, secret and region from the state each time, so it reflects any values
            // changed earlier in execute.
            final String awsKey = (String) PropertyStateUtils.getValueForKey(rootState, "accessKey");
            final String awsSecret = (String) PropertyStateUtils.getValueForKey(rootState, "secretAccessKey");
            final String region = (String) PropertyStateUtils.getValueForKey(rootState, "region");
            AwsMLConnectedSystemInfo awsMLConnectedSystemInfo = new AwsMLConnectedSystemInfo(awsKey, awsSecret, region);

            return amazonMachineLearningClientFactory.getAmazonMachineLearningClient(awsMLConnectedSystemInfo, proxyConfig);
        }

        /**
         * A LinkedHashMap keeps the four output keys in a fixed order. predictedValue becomes 0.00
         * when the service returns none; otherwise its float is widened to a double.
         */
        private Map<String, Object> generateAmazonPrediction(PredictResult predictResult) {
            Prediction prediction = predictResult.getPrediction();

            Map<String, Object> map = new LinkedHashMap<>();
            map.put("predictedLabel", prediction.getPredictedLabel());
            map.put("predictedScores", prediction.getPredictedScores());
            map.put("predictedValue", (prediction.getPredictedValue() == null) ? 0.00 : prediction.getPredictedValue().doubleValue());
            map.put("details", prediction.getDetails());

            return map;
        }

        //Centralized Method to get Connected System information
        private AwsMLConnectedSystemInfo getAwsCsInfo(PropertyState rootState) {
            // Reads the connected-system fields out of the wrapped root state.
            AwsMLConnectedSystemInfo awsMLConnectedSystemInfo = new AwsMLConnectedSystemInfo(rootState);
            return awsMLConnectedSystemInfo;
        }

        //Centralized Method to Build Amazon client. Used mostly in getConfigurationDescriptor() method.
        private AmazonMachineLearningClient buildClientGivenState(AwsMLConnectedSystemInfo awsMLConnectedSystemInfo, ProxyConfigurationData proxyConfigurationData) {
            // Thin wrapper over the factory, used by the model listing during configuration.
            return amazonMachineLearningClientFactory.getAmazonMachineLearningClient(awsMLConnectedSystemInfo, proxyConfigurationData);
        }
    }
}
