/*
 * Turns raw request and response diagnostic maps into maps keyed by localized labels, using a
 * LuisLocalizer built from the designer locale. Requests are rebuilt in the fixed
 * REQUEST_TAB_ORDER, while responses keep their incoming order and relabel only the raw-response
 * entry. Both methods fill new LinkedHashMaps, so the display order is kept and the inputs are
 * left unchanged.
 */
package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import static com.torneno.connectedsystems.templateframework.templates.azure.ml.luis.LuisConstants.RAW_RESPONSE;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.torneno.connectedsystems.templateframework.templates.azure.ml.luis.LuisConstants.RequestKeys;

import java.util.LinkedHashMap;
import java.util.Map;

public class LuisDiagnosticLocalizer {
    private final LuisLocalizer luisLocalizer;

    public LuisDiagnosticLocalizer(ExecutionContext executionContext) {
        this.luisLocalizer = new LuisLocalizer(executionContext.getDesignerLocale());
    }

    /**
     * Any key not listed here is left out of the localized request, even when the input holds it.
     */
    private static final String [] REQUEST_TAB_ORDER =
            { RequestKeys.LUIS_FINAL_URL, RequestKeys.LUIS_SUBSCRIPTION_KEY, RequestKeys.LUIS_SUBSCRIPTION_KEY_REGION,
                    RequestKeys.LUIS_BING_SPELL_CHECK_SUBSCRIPTION_KEY, RequestKeys.LUIS_USE_STAGING, RequestKeys.LUIS_APP_ID,
                    RequestKeys.LUIS_USE_SPELL_CHECK, RequestKeys.LUIS_LOG_QUERY, RequestKeys.LUIS_RETURN_ALL_INTENTS,
                    RequestKeys.LUIS_TIMEZONE_OFFSET, RequestKeys.LUIS_QUERY };

    public Map<String, Object> toLocalizedRequest(Map<String, Object> requestDiagnostic) {
        Map<String, Object> orderedAndInternationalizedMap = new LinkedHashMap<>();
        for (String key : REQUEST_TAB_ORDER) {
            Object value = requestDiagnostic.get(key);
            // Absent or null values are skipped, e.g. an input with only luisUrl and q gives a
            // two-entry map in that order.
            if (value != null) {
                orderedAndInternationalizedMap.put(luisLocalizer.getText(key), value);
            }
        }
        return orderedAndInternationalizedMap;
    }

    public Map<String, Object> toLocalizedResponse(Map<String, Object> responseDiagnostic) {
        Map<String, Object> orderedAndInternationalizedMap = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : responseDiagnostic.entrySet()) {
            String key = entry.getKey();
            // Every value is cast to String, so a non-String value throws ClassCastException,
            // while a null value stays null.
            String value = (String) entry.getValue();
            if (RAW_RESPONSE.equals(key)) {
                orderedAndInternationalizedMap.put(luisLocalizer.getText(RAW_RESPONSE), value);
            } else {
                orderedAndInternationalizedMap.put(key, value);
            }
        }
        return orderedAndInternationalizedMap;
    }
}
