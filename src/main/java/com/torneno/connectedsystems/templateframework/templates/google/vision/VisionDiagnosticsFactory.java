/*
 * Turns an annotate-image request map into the key/value entries shown on the designer's request
 * diagnostics tab. It reads the first entry under requests and pretty-prints its features, image
 * and non-empty image_context as JSON strings. These follow a masked API key and the fixed
 * endpoint URL.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VisionDiagnosticsFactory {

    public Map<String, Object> createRequestTabDiagnostic(Map<String, Object> requestMap) {
        // LinkedHashMap keeps insertion order, so the tab lists the entries in the order they are
        // put here.
        Map<String, Object> requestTabMap = new LinkedHashMap<>();
        // The real key is never read here; a fixed run of asterisks is shown in its place.
        requestTabMap.put("apiKey", "**********");
        requestTabMap.put("googleVisionUrl", "https://vision.googleapis.com/v1/images:annotate");

        Map<String, Object> requestBody = getRequestBody(requestMap);
        Object features = requestBody.get("features");
        Object image = requestBody.get("image");
        Map<String, Object> image_context = (Map<String, Object>) requestBody.get("image_context");

        ObjectMapper mapper = new ObjectMapper();
        try {
            String featuresAsString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(features);
            requestTabMap.put("analysisType", featuresAsString);

            String imageAsString = getPrettyPrintedJsonString(image);
            requestTabMap.put("image", imageAsString);

            // An absent or empty image_context adds no imageContext entry at all.
            if(image_context != null && image_context.size() != 0){
                String imageContextAsString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(image_context);
                requestTabMap.put("imageContext", imageContextAsString);
            }
            return requestTabMap;
        } catch (JsonProcessingException e) {
            // Serialization failures surface as an unchecked exception. Because it is no longer an
            // IOException, the catch in VisionIntegrationTemplate.execute does not handle it.
            throw new RuntimeException(e);
        }
    }

    private String getPrettyPrintedJsonString(final Object jsonObject) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
    }

    private Map<String, Object> getRequestBody(Map<String, Object> requestMap) {
        // Only the first request is used. A missing requests key gives a NullPointerException, and
        // an empty list gives an IndexOutOfBoundsException.
        List<Map<String, Object>> requestList = (List<Map<String, Object>>) requestMap.get("requests");
        return  requestList.get(0);
    }

}
