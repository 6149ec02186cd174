/*
 * Pipeline step that runs an integration template from expression arguments and returns its
 * response as a dictionary value. execute resolves the integration template through the registry
 * and the connected system through the connected system service. It converts both stored
 * configuration descriptors to the Java configuration form, runs the execution pipeline, and packs
 * success, result, error and, conditionally, diagnostics, auth type and connected system into a
 * dictionary. Subclasses supply the session, the user locale and execution logging. The session
 * field is overwritten on every execute call.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.Resources;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionValueArguments;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.ExecutionPipelineContextImpl;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.IntegrationExecutionPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.TemplateInvocationException;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.util.FluentDictionary;

import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInvokerDelegate implements TalsatraFunctionPipelineStep<Value> {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractInvokerDelegate.class);

  /**
   * success, result, error, diagnostics, connectedSystem and authType are keys of the returned
   * dictionary; uuid is instead read from the metadata argument.
   */
  public static final String EVALUATION_SUCCESS_KEY = "success";
  public static final String EVALUATION_RESULT_KEY = "result";
  public static final String EVALUATION_ERROR_KEY = "error";
  public static final String EVALUATION_DIAGNOSTICS_KEY = "diagnostics";
  public static final String CONNECTED_SYSTEM_KEY = "connectedSystem";
  public static final String INTEGRATION_UUID_KEY = "uuid";
  public static final String AUTH_TYPE = "authType";

  /**
   * Resource key looked up in the template framework bundle when turning the integration response
   * into a dictionary fails.
   */
  private static final String INTEGRATION_RESPONSE_CONVERSION_FAILED_MESSAGE_KEY = "cstf.error.integrationResponseConversionFailed";

  private final ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;
  private final ConnectedSystemService connectedSystemService;
  private final IntegrationExecutionPipeline pipeline;
  private final Convert convert;
  private final ResponseMapToValueHelper responseMapToValueHelper = new ResponseMapToValueHelper();
  protected CstfProductMetricsLogger cstfProductMetricsLogger;
  /**
   * Set at the start of each execute call from getSession and passed into the execution context,
   * so it holds the value of the latest call.
   */
  protected Session session;

  protected AbstractInvokerDelegate(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
                                    ConnectedSystemService connectedSystemService,
                                    CstfProductMetricsLogger cstfProductMetricsLogger,
                                    IntegrationExecutionPipeline pipeline,
                                    Convert convert)
  {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
    this.connectedSystemService = connectedSystemService;
    this.cstfProductMetricsLogger = cstfProductMetricsLogger;
    this.pipeline = pipeline;
    this.convert = convert;
  }

  /**
   * Throws ScriptException when no integration template is registered for the id, or when the
   * connected system is missing or has id 0; the second message is localized through
   * getUserLocale.
   */
  @Override
  @SuppressWarnings("squid:S1192")
  public Value execute(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext) throws ScriptException {
    TalsatraFunctionValueArguments valueArguments = talsatraFunctionPipelineContext.getValueArguments();
    session = getSession(talsatraFunctionPipelineContext);
    TemplateId templateId = valueArguments.getTemplateId();
    talsatraFunctionPipelineContext.setTemplateId(templateId);

    IntegrationTemplateDescriptor integrationTemplateDescriptor =
        connectedSystemTemplateRegistry.getIntegrationTemplateDescriptor(templateId);

    if (integrationTemplateDescriptor == null) {
      throw new ScriptException("Service " + templateId + " not found");
    }

    // The metadata argument must hold a dictionary, and its uuid entry is cast to String, so a
    // non-string value throws ClassCastException.
    String integrationUuid = (String) ((Dictionary) valueArguments.getMetadata().getValue()).getAtKey(INTEGRATION_UUID_KEY);
    // The template's common name is handed to the pipeline as the method name.
    String method = templateId.getCommonName();
    String connectedSystemUuid = valueArguments.getConnectedSystemUuid();
    Optional<ConnectedSystemData> connectedSystemOptional =
          connectedSystemService.getConnectedSystemByUuid(connectedSystemUuid);
    // A connected system with id 0 is treated like a missing one and falls through to the
    // not-found error.
    if (connectedSystemOptional.isPresent() && connectedSystemOptional.get().getId() != 0) {
      ConnectedSystemData connectedSystem = connectedSystemOptional.get();
      TemplateId connectedSystemTemplateId = integrationTemplateDescriptor.getConnectedSystemTemplateId();
      ConnectedSystemDescriptor connectedSystemDescriptor =
          connectedSystemTemplateRegistry.getConnectedSystemDescriptor(connectedSystemTemplateId);
      // The connected system descriptor is put on the function context alongside the template id
      // set earlier, before the pipeline runs.
      talsatraFunctionPipelineContext.setConnectedSystemDescriptor(connectedSystemDescriptor);
      String cstKey = getCstKey(connectedSystem);
      // Example: template id x with cstKey oauth logs the key x.auth.oauth, while a null or empty
      // cstKey logs just x.
      logExecution(Strings.isNullOrEmpty(cstKey)
        ? templateId.toString()
        : String.format("%s.%s.%s", templateId, "auth", cstKey));
      Value configurationDescriptorAsValue = valueArguments.getConfigurationDescriptor();
      // Both descriptors start in stored form: the integration's comes from the arguments and the
      // connected system's from its saved data. Each is converted separately to the Java
      // configuration form passed into the context.
      ConfigurationDescriptor intCd = convert.fromStoredForm().toJavaConfigurationForm().convertConfigurationDescriptor(configurationDescriptorAsValue);
      ConfigurationDescriptor csCd = convert.fromStoredForm().toJavaConfigurationForm()
              .convertConfigurationDescriptor(connectedSystem.getConfigurationDescriptor());
      boolean isDiagnosticEnabled = valueArguments.isDiagnosticsEnabled();
      String processId = valueArguments.getProcessId();
      String username = valueArguments.getUsername();

      IntegrationPipelineContext pipelineContext = new ExecutionPipelineContextImpl(session, isDiagnosticEnabled, integrationUuid,
              connectedSystem,connectedSystemDescriptor, intCd, csCd, integrationTemplateDescriptor.getTemplateId(), method, username, processId);
      // A new template instance is created for every call, and the pipeline's builder is built
      // into the response right away.
      IntegrationResponse integrationResponse = pipeline.execute(integrationTemplateDescriptor.createInstance(), pipelineContext).build();

      // Plugin time is recorded as 0 when the pipeline set no timer.
      long pluginTime = pipelineContext.getPluginTime() == null ? 0 : pipelineContext.getPluginTime().getTimeInMs();
      talsatraFunctionPipelineContext.getMetricsContext().setPluginTime(pluginTime);

      return toDictionaryValue(integrationResponse, pipelineContext, cstKey);
    }

    String csObjectNotFoundMessage = getConnectedSystemObjectNotFoundMessage(talsatraFunctionPipelineContext);
    throw new ScriptException(csObjectNotFoundMessage);
  }

  /**
   * Returns null when the configuration descriptor is empty. Any Throwable while reading the key
   * (not a dictionary, no such key, non-string value) is only logged at debug, so execution goes
   * on without an auth key.
   */
  private String getCstKey(ConnectedSystemData connectedSystem) {
    String cstKey = null;
    try {
      Dictionary value = (Dictionary) connectedSystem.getConfigurationDescriptor().getValue();
      if (value.size() > 0) {
        cstKey = (String) value.get("connectedSystemTemplateKey").getValue();
      }
    } catch (Throwable t) {
      LOG.debug("Couldn't retrieve cstKey for CS with UUID " + connectedSystem.getUuid(), t);
    }

    return cstKey;
  }

  protected abstract Session getSession(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext);

  protected abstract void logExecution(String key);

  protected abstract Locale getUserLocale(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext);

  /**
   * Overridable; by default it picks the localized missing-connected-system text for the locale
   * the subclass reports.
   */
  protected String getConnectedSystemObjectNotFoundMessage(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext) {
    Locale userLocale = getUserLocale(talsatraFunctionPipelineContext);
    return Resources.getMissingConnectedSystemMessage(userLocale);
  }


  /**
   * For OAuth connections the connected system id is added under connectedSystem as a
   * connected-system value; the Long id is narrowed with intValue first.
   */
  private Value<Dictionary> toDictionaryValue(IntegrationResponse integrationResponse,
                                              IntegrationPipelineContext context,
                                              String cstKey) {
    FluentDictionary dictionary = toDictionary(integrationResponse, context, cstKey);
    if (context.isOauth()) {
      Long csId = context.getConnectedSystem().getId();
      dictionary.put(CONNECTED_SYSTEM_KEY, Type.CONNECTED_SYSTEM.valueOf(csId.intValue()));
    }
    return dictionary.toValue();
  }

  private FluentDictionary toDictionary(IntegrationResponse integrationResponse,
                                        IntegrationPipelineContext context,
                                        String cstKey) {
    // Any exception while building the dictionary is wrapped in a RuntimeException carrying a
    // localized message and rethrown as TemplateInvocationException, with the original kept as
    // cause.
    try {
      return toDictionaryUnsafe(integrationResponse, context, cstKey);
    } catch (Exception ex) {
      Locale designerLocale = context.getExecutionContext().getDesignerLocale();
      String msg = getIntegrationResponseConversionFailedErrorMessage(designerLocale);
      Exception friendlyException = new RuntimeException(msg, ex);
      throw new TemplateInvocationException(friendlyException);
    }
  }

  private static String getIntegrationResponseConversionFailedErrorMessage(Locale designerLocale) {
    // A null designer locale falls back to Locale.US, and ResourceBundle then resolves the closest
    // bundle for that locale.
    Locale locale = designerLocale == null ? Locale.US : designerLocale;
    ResourceBundle bundle = ResourceBundle.getBundle("data/com/torneno/connectedsystems/templateframework/resources", locale);
    return BundleUtils.getText(bundle, INTEGRATION_RESPONSE_CONVERSION_FAILED_MESSAGE_KEY);
  }

  private FluentDictionary toDictionaryUnsafe(IntegrationResponse integrationResponse,
                                              IntegrationPipelineContext context,
                                              String cstKey) {
    FluentDictionary dictionary = new FluentDictionary();
    // success is stored as a boolean value built from the integer constants for true and false.
    dictionary.put(EVALUATION_SUCCESS_KEY, Type.BOOLEAN.valueOf(getBooleanAsInteger(integrationResponse.isSuccess())));
    dictionary.put(EVALUATION_RESULT_KEY,
      responseMapToValueHelper.convertResultToDictionary(integrationResponse.getResult(), context.getSession()));
    dictionary.put(EVALUATION_ERROR_KEY, responseMapToValueHelper.convertIntegrationErrorToCdt(integrationResponse.getError()));
    // Diagnostics are built from the context's diagnostic builder only when diagnostics are
    // enabled.
    if (context.areDiagnosticsEnabled()) {
      dictionary.put(EVALUATION_DIAGNOSTICS_KEY, responseMapToValueHelper.convertDiagnosticToFluentRecord(context
        .getCstfDiagnosticBuilder().build()));
    }

    // Unlike the logging key in execute, this tests only for null, so an empty cstKey still adds
    // an authType entry.
    if (cstKey != null) {
      Diagnostic diagnostic = new Diagnostic(AUTH_TYPE, Type.STRING.valueOf(cstKey));
      dictionary.put(AUTH_TYPE, responseMapToValueHelper.convertDiagnosticToFluentRecord(diagnostic));
    }

    return dictionary;
  }

  /**
   * Positional layout of the argument array read by initializeValueArguments, with slots 0 to 5.
   */
  public static final int METADATA_INDEX = 0;
  public static final int TEMPLATE_INDEX = 1;
  public static final int CONFIG_DESCRIPTOR_INDEX = 2;
  public static final int CONNECTED_SYSTEM_INDEX = 3;
  public static final int IS_DIAGNOSTICS_ENABLED_INDEX = 4;
  public static final int INTEGRATION_LOGGING_CONTEXT_INDEX = 5;

  /**
   * Copies each slot into its setter by index, so the array needs at least six elements or
   * ArrayIndexOutOfBoundsException is thrown.
   */
  public static TalsatraFunctionValueArguments initializeValueArguments(Value[] value) throws ScriptException {
    TalsatraFunctionValueArguments talsatraFunctionValueArguments = new TalsatraFunctionValueArguments();
    talsatraFunctionValueArguments.setMetadata(value[METADATA_INDEX]);
    talsatraFunctionValueArguments.setTemplateId(value[TEMPLATE_INDEX]);
    talsatraFunctionValueArguments.setConfigurationDescriptor(value[CONFIG_DESCRIPTOR_INDEX]);
    talsatraFunctionValueArguments.setConnectedSystemUuid(value[CONNECTED_SYSTEM_INDEX]);
    talsatraFunctionValueArguments.setIsDiagnosticsEnabled(value[IS_DIAGNOSTICS_ENABLED_INDEX]);
    talsatraFunctionValueArguments.setIntegrationLoggingContext(value[INTEGRATION_LOGGING_CONTEXT_INDEX]);
    return talsatraFunctionValueArguments;
  }

  private static Integer getBooleanAsInteger(boolean success) {
    return success ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
  }
}
