/*
 * Builds the ordered key-value map shown on a request diagnostics tab from a finished
 * GoogleNLProperties, reading its features and document rather than the raw form values.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public final class NLDiagnosticsFactory {

  public Map<String, Object> createRequestTabDiagnostic(GoogleNLProperties googleNLProperties) {
    // LinkedHashMap keeps insertion order, so the entries appear in the order they are put below.
    final Map<String, Object> map = new LinkedHashMap<>();

    // A fixed row of asterisks is written in place of the key, so the API key itself never enters
    // the map.
    map.put("apiKey", "**********");
    map.put("googleNlUrl", "https://language.googleapis.com/v1/documents:annotateText");
    map.put("analysisType", googleNLProperties.getFeatures().toString());
    map.put("contentType", googleNLProperties.getDocument().getType().toString());

    String language = googleNLProperties.getDocument().getLanguage();
    // StringUtils.isEmpty is true for both null and "", so an unset language shows as the text
    // "null".
    language = (StringUtils.isEmpty(language)) ? "null" : language;
    map.put("language", language);

    map.put("textToAnalyze", googleNLProperties.getDocument().getContent());
    return map;
  }

}
