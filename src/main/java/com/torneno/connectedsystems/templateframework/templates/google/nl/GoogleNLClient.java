/*
 * Sends one AnnotateText POST for each execute call and turns a 200 response into a map. The base
 * URL comes from the "google.nl.url" system property, falling back to the public endpoint, and is
 * read once when the class loads. Request and response diagnostics collect in this instance's
 * maps. Callers read them after execute, whether it returned or threw an HTTP error. Closing the
 * client closes the wrapped HTTP client.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpRequestResponseUtils;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;
import com.torneno.core.expr.portable.string.Strings;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * A simple HTTP client that is used to call the Natural Language API AnnotateText endpoint
 */
public final class GoogleNLClient implements AutoCloseable {
    /**
     * One reusable type reference so that Jackson reads the JSON object as a HashMap.
     */
    public static final TypeReference<HashMap<String, Object>> MAP_TYPE_REFERENCE = new TypeReference<HashMap<String, Object>>() {};

    /**
     * The path is appended directly to the property value, so the value should be given without a
     * trailing slash.
     */
    public static final String GOOGLE_ANNOTATE_TEXT_URL = System.getProperty("google.nl.url", "https://language.googleapis.com") + "/v1/documents:annotateText";

    private final CstfHttpClient cstfHttpClient;

    /**
     * Filled with putAll only after a response body is read, so repeated executes on one instance
     * merge their entries.
     */
    private Map<String, Object> requestTabDiagnostic = new LinkedHashMap<>();
    private Map<String, Object> responseTabDiagnostic = new LinkedHashMap<>();

    public GoogleNLClient(CstfHttpClient cstfHttpClient) {
        this.cstfHttpClient = cstfHttpClient;
    }

    public Map<String, Object> execute(String apiKey, GoogleNLProperties googleNlProperties) throws URISyntaxException, IOException, HttpException, MissingFieldsException {
        // The API key is sent as a query parameter, so fail early when it is missing
        if (apiKey == null || Strings.isNullOrEmpty(apiKey)) {
            throw MissingFieldsException.builder()
                    .addFieldKey("apiKey")
                    .build();
        }

        // The key travels as the "key" query parameter, and URIBuilder handles its encoding.
        URI uri = getURIWithApiKey(apiKey);

        HttpPost httpPost  = new HttpPost(uri);
        StringEntity requestEntity = createRequestEntity(googleNlProperties);
        httpPost.setEntity(requestEntity);

        HttpResponse httpResponse = cstfHttpClient.execute(httpPost);
        // The body is read before the status check so that an error body can go into both the
        // diagnostics and the HttpException.
        String rawResponse = EntityUtils.toString(httpResponse.getEntity());

        NLDiagnosticsFactory diagnosticsFactory = new NLDiagnosticsFactory();

        // Diagnostics are recorded before branching on status, so non-200 responses also leave
        // request and response details.
        requestTabDiagnostic.putAll(diagnosticsFactory.createRequestTabDiagnostic(googleNlProperties));
        responseTabDiagnostic.putAll(HttpRequestResponseUtils.buildResponseTab(httpResponse, rawResponse));

        // Only exactly 200 is a success; any other status, including other 2xx codes, raises
        // HttpException with the raw body.
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            Map<String,Object> jsonResponseBodyAsMap = getJsonResponseBodyAsMap(rawResponse);
            return jsonResponseBodyAsMap;
        }
        else {
            throw new HttpException(httpResponse.getStatusLine(), rawResponse);
        }
    }

    private StringEntity createRequestEntity(GoogleNLProperties googleNlProperties) {
        GoogleNlPropertiesToRequestBodyMapper googleNlPropertiesToRequestBodyMapper = new GoogleNlPropertiesToRequestBodyMapper();
        String requestBody = googleNlPropertiesToRequestBodyMapper.mapToRequestBody(googleNlProperties);
        return new StringEntity(requestBody, ContentType.APPLICATION_JSON);
    }

    private Map<String,Object> getJsonResponseBodyAsMap(String response) throws IOException {
        // A new ObjectMapper is created per call; a body that is not a JSON object surfaces as an
        // IOException.
        return new ObjectMapper().readValue(response, MAP_TYPE_REFERENCE);
    }

    private URI getURIWithApiKey(String apiKey) throws URISyntaxException {
        return new URIBuilder(GOOGLE_ANNOTATE_TEXT_URL)
                .setParameter("key", apiKey)
                .build();
    }

    @Override
    public void close() {
        cstfHttpClient.close();
    }

    public Map<String, Object> getRequestTabDiagnostic() {
        return requestTabDiagnostic;
    }

    public Map<String, Object> getResponseTabDiagnostic() {
        return responseTabDiagnostic;
    }

}
