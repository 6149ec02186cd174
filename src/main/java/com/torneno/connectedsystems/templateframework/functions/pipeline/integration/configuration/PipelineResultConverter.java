/*
 * Turns a configuration PipelineResult into the dictionary value returned to the caller. The
 * descriptor is always converted from Java form to UI form. Without an error, that UI form is
 * returned on its own; with an error, it is nested under "value" beside an "error" dictionary.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

/**
 * Takes the result of executing a pipeline and converts it to the talsatra value the user will actually see
 */
public class PipelineResultConverter {
  private static final String ERROR_KEY = "error";

  private static final String VALUE_KEY = "value";

  private final Convert convert;

  public PipelineResultConverter(Convert convert) {
    this.convert = convert;
  }

  public Value<Dictionary> toTalsatraValue(PipelineResult pipelineResult) {
    Value<Dictionary> configDescriptorUiForm = convert
            .fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(pipelineResult.getConfigurationDescriptor());

    if (pipelineResult.getIntegrationError() == null) {
      return configDescriptorUiForm;
    }

    // E.g. an error with title T, message M and detail D yields {error: {title: T, message: M,
    // detail: D}, value: <UI form>}.
    return FluentDictionary.create()
            .put(ERROR_KEY, buildErrorDictionary(pipelineResult.getIntegrationError()))
            .put(VALUE_KEY, configDescriptorUiForm)
            .toValue();
  }

  private Value<Dictionary> buildErrorDictionary(
          IntegrationError integrationError
  ) {
    // Each field becomes a string value, and a null title, message or detail is passed to
    // Type.STRING.valueOf as it is.
    FluentDictionary fd = FluentDictionary.create()
            .put("title", Type.STRING.valueOf(integrationError.getTitle()))
            .put("message", Type.STRING.valueOf(integrationError.getMessage()))
            .put("detail", Type.STRING.valueOf(integrationError.getDetail()));

    return fd.toValue();
  }
}
