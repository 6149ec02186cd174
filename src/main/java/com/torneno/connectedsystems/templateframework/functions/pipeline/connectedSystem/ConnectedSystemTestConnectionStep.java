package com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.List;
import java.util.Optional;

/**
 * Step that provides test connection functionality for a given connected system template.
 */
public class ConnectedSystemTestConnectionStep implements TalsatraFunctionPipelineStep<TestConnectionResult> {
  /**
   * Keys of the dictionary built by testResultToValue. Readers of that dictionary depend on these
   * exact names.
   */
  private static final String SUCCESS = "success";
  private static final String ERROR = "error";
  private static final String ERROR_LIST = "errorList";

  @Override
  public TestConnectionResult execute(TalsatraFunctionPipelineContext context) throws ScriptException {
    // look up the template descriptor for the configured template key
    final ConnectedSystemDescriptor connectedSystemDescriptor = context.getConnectedSystemDescriptor();
    // The configuration descriptor must be non-null here. InitializeContextStep leaves it null
    // when no descriptor argument was given, and then this call throws a NullPointerException.
    final String cstKey = context.getConfigurationDescriptor().getConnectedSystemTemplateKey();
    // With exactly one template it is used as is, as the integration pipelines do.
    final Optional<ConnectedSystemTemplateDescriptor> csTemplateOptional = connectedSystemDescriptor.getOnlyOrConnectedTemplateDescriptor(cstKey);

    if (!csTemplateOptional.isPresent()) {
      throw new ScriptException("Connected System Template " + cstKey + " not found.");
    }

    ConnectedSystemTemplateDescriptor connectedSystemTemplateDescriptor = csTemplateOptional.get();

    // Only templates that report testable reach the cast below. Others get a ScriptException
    // naming the template key.
    if (!connectedSystemTemplateDescriptor.isTestable()) {
      throw new ScriptException("Service "
          + connectedSystemTemplateDescriptor.getKey()
          + " is ineligible for test connection.");
    }

    // create a new instance of the connected system template and cast it to TestableConnectedSystemTemplate
    ConnectedSystemTemplate connectedSystemTemplate = connectedSystemTemplateDescriptor.createInstance();

    // The cast assumes that a testable descriptor creates a TestableConnectedSystemTemplate. If it
    // does not, a ClassCastException escapes instead of a ScriptException.
    return ((TestableConnectedSystemTemplate) connectedSystemTemplate)
            .testConnection(context.getConfigurationDescriptor(), context.getExecutionContext());
  }

  /**
   * Convert the test result from java to Talsatra's app value.
   *
   * @param testResult result generated from template's test connection
   * @return dictionary of the test connection result arguments
   */
  public static Value<Dictionary> testResultToValue(TestConnectionResult testResult) {
    // a null error list is replaced by an empty array
    List<String> bulletedIntegrationErrors = testResult.getIntegrationErrorBulletList();
    // A null list becomes a zero-length array, so errorList is always a list of strings. For
    // example, null gives {}, and ["a","b"] gives {"a","b"}.
    String[] errorList = bulletedIntegrationErrors == null ? new String[]{} : bulletedIntegrationErrors.toArray(new String[]{});

    // The result always has exactly the three keys success, error and errorList.
    return FluentDictionary.create()
        .put(SUCCESS, Type.getBooleanValue(testResult.isSuccess())) // boolean whether request was a success
        .put(ERROR, Type.STRING.valueOf(testResult.getIntegrationErrorMessage())) // Service's error message
        .put(ERROR_LIST, Type.LIST_OF_STRING.valueOf(errorList)) // Service's list of errors
        .toValue();
  }
}
