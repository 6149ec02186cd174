/*
 * Builds the diagnostic tabs shown for translate and detect calls. Each request tab starts with
 * the service-account configuration rendered as diagnostic JSON, then the API version, the client
 * method name and the call's inputs. LinkedHashMap keeps that insertion order for display.
 * Optional inputs are left out when absent.
 */
package com.torneno.connectedsystems.templates.googletranslate;

import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.google.shared.GSAConfigurationJsonWriter;
import com.torneno.connectedsystems.templates.googletranslate.integrations.DetectConfiguration;
import com.torneno.connectedsystems.templates.googletranslate.integrations.TranslateConfiguration;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiagnosticTabFactory {

  private final GSAConfigurationJsonWriter gsaConfigurationJsonWriter = new GSAConfigurationJsonWriter();

  /**
   * The JSON string must not be null, since Guava's ImmutableMap.of rejects null values.
   */
  public Map<String, Object> createResponseTab(String translationJson) {
    return ImmutableMap.of("Response as JSON", translationJson);
  }

  public LinkedHashMap<String, Object> createRequestTab(GSAConfiguration gsaConfiguration,
      TranslateConfiguration translateConfiguration)
      throws IOException {
    LinkedHashMap<String, Object> requestTab = new LinkedHashMap<>();
    addConnectedSystemInfo(gsaConfiguration, requestTab);
    requestTab.put("API Version", "Google Translate v2");
    requestTab.put("Method", "TranslateService.translate()");
    // Text and target language are always added, even when null; only source language, model and
    // format go through putIfNotNull.
    requestTab.put("Text", translateConfiguration.getText());
    putIfNotNull("Source Language", translateConfiguration.getSourceLanguage(), requestTab);
    requestTab.put("Target Language", translateConfiguration.getTargetLanguage());
    putIfNotNull("Model", translateConfiguration.getModel(), requestTab);
    putIfNotNull("Format", translateConfiguration.getFormat(), requestTab);

    return requestTab;
  }

  public LinkedHashMap<String, Object> createRequestTab(GSAConfiguration gsaConfiguration,
      DetectConfiguration detectConfiguration)
      throws IOException {
    LinkedHashMap<String, Object> requestTab = new LinkedHashMap<>();
    addConnectedSystemInfo(gsaConfiguration, requestTab);
    requestTab.put("API Version", "Google Translate v2");
    requestTab.put("Method", "TranslateService.detect()");
    requestTab.put("Text", detectConfiguration.getText());

    return requestTab;
  }

  private void addConnectedSystemInfo(GSAConfiguration gsaConfiguration, LinkedHashMap<String, Object> requestTab) throws IOException {
    // An IOException from rendering the configuration escapes to the createRequestTab caller.
    String jsonForDiagnostics = gsaConfigurationJsonWriter.writeToJsonForDiagnostics(gsaConfiguration);
    requestTab.put("Google Service Account", jsonForDiagnostics);
  }

  private void putIfNotNull(String key, String value, LinkedHashMap<String, Object> requestTab) {
    // Empty strings are skipped too, so an optional field set to "" leaves no row in the tab.
    if (value != null && !value.isEmpty()) {
      requestTab.put(key, value);
    }
  }

}
