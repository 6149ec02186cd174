/*
 * Turns the request and response diagnostic maps shown for an integration call into user-facing
 * versions whose keys are passed through the template localizer. Request diagnostics get every key
 * localized into a new ordered map, while response diagnostics only have the raw response entry
 * relabelled.
 */
package com.torneno.connectedsystems.templateframework.templates.google;

import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleDiagnosticsLocalizer {
  private TemplateLocalizer localizer;

  public GoogleDiagnosticsLocalizer(TemplateLocalizer localizer) {
    this.localizer = localizer;
  }

  public Map<String, Object> localizeRequestTabDiagnostic(Map<String, Object> requestTabDiagnostic) {
    Map<String, Object> localizedRequest = toLocalizedRequest(requestTabDiagnostic);
    return localizedRequest;
  }

  public Map<String, Object> localizeResponseTabDiagnostic(Map<String, Object> responseTabDiagnostic) {
    Map<String, Object> localizedResponse = toLocalizedResponse(responseTabDiagnostic);
    return localizedResponse;
  }

  private Map<String, Object> toLocalizedRequest(Map<String, Object> requestDiagnostic) {
    Map<String, Object> orderedAndInternationalizedMap = new LinkedHashMap<>();

    // A LinkedHashMap keeps the input map's iteration order; if two keys localize to the same
    // text, the later entry overwrites the earlier one.
    requestDiagnostic.entrySet()
      .forEach(entry -> {
        String localizedKey = localizer.getText(entry.getKey());
        orderedAndInternationalizedMap.put(localizedKey, entry.getValue());
      });

    return orderedAndInternationalizedMap;
  }

  private Map<String, Object> toLocalizedResponse(Map<String, Object> responseDiagnostic) {
    // Changes and returns the caller's own map rather than a copy; only the rawResponse entry is
    // relabelled, its value must be a String, and a map without it comes back untouched.
    String rawResponse = (String) responseDiagnostic.get("rawResponse");
    if (rawResponse != null) {
      responseDiagnostic.remove("rawResponse");
      responseDiagnostic.put(localizer.getText("rawResponse"), rawResponse);
    }
    return responseDiagnostic;
  }
}
