package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Creates IntegrationError responses when text fields required for the integration
 * are either blank or null
 */
public final class MissingTextFieldsResponseMapper {

  private final List<String> integrationFieldKeys;

  private MissingTextFieldsResponseMapper(List<String> integrationFieldKeys) {
    this.integrationFieldKeys = integrationFieldKeys;
  }

  /**
   * @param integrationConfiguration is the configuration fields for the integration
   * @param connectedSystemConfiguration is the configuration fields for the connected system
   * @param executionContext is the context providing the execution and designer locales
   * @return the response for missing or empty text fields, or null if none are missing
   */
  public IntegrationResponse getMissingFieldsResponse(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
    // The response error uses the execution locale; the diagnostic repeats it in the designer
    // locale.
    final SalesforceLocalizer executionLocalizer = new SalesforceLocalizer(executionContext.getExecutionLocale());
    final SalesforceLocalizer designLocalizer = new SalesforceLocalizer(executionContext.getDesignerLocale());
    // instanceURL is checked before any integration field, so a missing URL is always the error
    // reported.
    final String instanceUrl = connectedSystemConfiguration.getValue("instanceURL");

    // Since instance url is in connected system, we have to test this manually.
    if (Strings.isNullOrEmpty(instanceUrl)) {
      IntegrationError integrationError = createMissingFieldError(executionLocalizer, "instanceURL");
      IntegrationDesignerDiagnostic diagnostic = getDiagnostic(designLocalizer, "instanceURL");
      return IntegrationResponse.forError(integrationError).withDiagnostic(diagnostic).build();
    }

    // Only the first missing field is reported, in the order of the key list.
    for (String key : integrationFieldKeys) {
      Object value = integrationConfiguration.getValue(key);
      // Non-string values such as numbers or booleans pass as long as they are not null.
      if (value instanceof String) {
        if (Strings.isNullOrEmpty((String) value)) {
          IntegrationError integrationError = createMissingFieldError(executionLocalizer, key);
          IntegrationDesignerDiagnostic diagnostic = getDiagnostic(designLocalizer, key);
          return IntegrationResponse.forError(integrationError).withDiagnostic(diagnostic).build();
        }
      } else if (value == null) {
        IntegrationError integrationError = createMissingFieldError(executionLocalizer, key);
        IntegrationDesignerDiagnostic diagnostic = getDiagnostic(designLocalizer, key);
        return IntegrationResponse.forError(integrationError).withDiagnostic(diagnostic).build();
      }
    }

    // Null means nothing is missing, so callers must check for null before using the result.
    return null;
  }

  /**
   * @param localizer is the SalesforceLocalizer for the execution or design localization
   * @param key is the field key for the given blank value
   * @return the IntegrationError with details if a required field is blank.
   */
  private IntegrationError createMissingFieldError(SalesforceLocalizer localizer, String key) {
    // Keys are built as "error.empty." plus the field key, for example "error.empty.instanceURL".
    return IntegrationError.builder()
        .title(localizer.getTitle("error.empty." + key))
        .message(localizer.getMessage("error.empty." + key))
        .detail(localizer.getDetail("error.empty." + key))
        .build();
  }

  /**
   * @param designLocalizer is the SalesforceLocalizer for the design locale
   * @param key is the field key for the given blank value
   * @return the IntegrationDesignerDiagnostic with details if a required field is blank.
   */
  private IntegrationDesignerDiagnostic getDiagnostic(SalesforceLocalizer designLocalizer, String key) {
    IntegrationError designError = createMissingFieldError(designLocalizer, key);
    // Uses a fresh builder, so the diagnostic holds only this designer-locale error.
    return IntegrationDesignerDiagnostic.builder().addErrorDiagnostic(designError).build();
  }

  public static MissingTextFieldsResponseMapper createInstance(List<String> integrationFieldKeys) {
    return new MissingTextFieldsResponseMapper(integrationFieldKeys);
  }
}
