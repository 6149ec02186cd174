package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;
import com.torneno.core.expr.portable.string.Strings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Calls the Vision API images:annotate endpoint with an API key.
 */
public final class VisionClient implements AutoCloseable {

    public static final String GOOGLE_VISION_ANNOTATE_URL = System.getProperty("google.vision.url", "https://vision.googleapis.com") + "/v1/images:annotate";

    private final CstfHttpClient cstfHttpClient;

    public VisionClient(CstfHttpClient cstfHttpClient) {
        this.cstfHttpClient = cstfHttpClient;
    }

    /**
     * Posts the request map as JSON; a null map sends an empty request list, which only checks the
     * key. A status other than 200 throws HttpException carrying the body; a 200 is returned
     * unread, so the caller reads the entity.
     */
    public HttpResponse execute(String apiKey, Map<String, Object> requestMap)
        throws URISyntaxException, IOException, MissingFieldsException, HttpException {
        if (apiKey == null || Strings.isNullOrEmpty(apiKey)) {
            throw MissingFieldsException.builder()
                .addFieldKey("apiKey")
                .build();
        }
        URI uri = new URIBuilder(GOOGLE_VISION_ANNOTATE_URL)
            .setParameter("key", apiKey)
            .build();

        Map<String, Object> body = requestMap == null
            ? Collections.singletonMap("requests", Collections.emptyList())
            : requestMap;
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(body), ContentType.APPLICATION_JSON));

        HttpResponse httpResponse = cstfHttpClient.execute(httpPost);
        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            throw HttpException.create(httpResponse);
        }
        return httpResponse;
    }

    @Override
    public void close() {
        cstfHttpClient.close();
    }
}
