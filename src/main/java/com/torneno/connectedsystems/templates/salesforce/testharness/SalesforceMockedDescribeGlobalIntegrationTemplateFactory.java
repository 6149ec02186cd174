/*
 * Builds a CreateRecordIntegrationTemplate for the test harness whose mocked HTTP client answers
 * every request with the same 400 error response. The mocked authenticator always reports success,
 * so any failure the template sees from this setup arrives through HTTP responses. The template
 * and its configuration client share that one client.
 */
package com.torneno.connectedsystems.templates.salesforce.testharness;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplateTestInstanceFactory;
import com.torneno.connectedsystems.templates.salesforce.HttpRequestFactory;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
import com.torneno.connectedsystems.templates.salesforce.integrations.CreateRecordIntegrationTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.mockito.Mockito;

public class SalesforceMockedDescribeGlobalIntegrationTemplateFactory implements
        IntegrationTemplateTestInstanceFactory<CreateRecordIntegrationTemplate> {

    @Override
    public CreateRecordIntegrationTemplate getTestInstance() throws Exception {
        InternalHttpClient httpClient = mockHttpClientForIntegrationGetConfiguration();
        UsernamePasswordAuthenticator authenticator = Mockito.mock(UsernamePasswordAuthenticator.class);
        // getAccessToken returns a success response carrying abc for any arguments.
        Mockito.when(authenticator.getAccessToken(Mockito.any(), Mockito.any())).thenReturn(AuthorizationResponse.success("abc"));
        return new CreateRecordIntegrationTemplate(p -> httpClient, new SalesforceConfigurationClient(p -> httpClient, new HttpRequestFactory()), authenticator);
    }

    private InternalHttpClient mockHttpClientForIntegrationGetConfiguration()  throws IOException {
        InternalHttpClient httpClient = Mockito.mock(InternalHttpClient.class);
        // One response object is built here and returned for every call, whatever the request
        // method or URL.
        Mockito.when(httpClient.execute(Mockito.<HttpRequestBase>any())).thenReturn(mockHttpErrorResponse());
        return httpClient;
    }
    private static HttpResponse mockHttpErrorResponse() throws UnsupportedEncodingException, JsonProcessingException {
        BasicStatusLine success = new BasicStatusLine(HttpVersion.HTTP_1_1, 400, "error");
        HttpResponse httpResponse = new BasicHttpResponse(success);
        Map<String, String> map = new HashMap<>();
        map.put("message", "some message");
        map.put("errorCode", "some error code");
        // The body is a JSON array holding one object with message and errorCode, like [{message:
        // some message, errorCode: some error code}]; key order follows the HashMap.
        httpResponse.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(Arrays.asList(map))));
        httpResponse.setHeaders(new Header[0]);
        return httpResponse;
    }
}
