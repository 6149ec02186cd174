/*
 * Builds a CreateRecordIntegrationTemplate for the test harness, with Mockito mocks for the HTTP
 * client and the authenticator. The template and its configuration client share one mocked client.
 * That client answers GETs by URL: a URL ending in sobjects/ gets a list of three objects, and a
 * describe URL gets generated string fields. Any POST gets the same field description. Any other
 * request or URL throws a RuntimeException.
 */
package com.torneno.connectedsystems.templates.salesforce.testharness;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplateTestInstanceFactory;
import com.torneno.connectedsystems.templates.salesforce.HttpRequestFactory;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
import com.torneno.connectedsystems.templates.salesforce.integrations.CreateRecordIntegrationTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class SalesforceMockedCreateRecordIntegrationTemplateFactory implements
        IntegrationTemplateTestInstanceFactory<CreateRecordIntegrationTemplate> {

    @Override
    public CreateRecordIntegrationTemplate getTestInstance() throws Exception {
        // Two generated fields form the describe body; getObjectFields shows their shape.
        InternalHttpClient httpClient = mockHttpClientForIntegrationGetConfiguration(getObjectFields(2));
        UsernamePasswordAuthenticator authenticator = Mockito.mock(UsernamePasswordAuthenticator.class);
        // Any call to getAccessToken returns a success response carrying abc.
        Mockito.when(authenticator.getAccessToken(Mockito.any(), Mockito.any())).thenReturn(AuthorizationResponse.success("abc"));
        return new CreateRecordIntegrationTemplate(p -> httpClient, new SalesforceConfigurationClient(p -> httpClient, new HttpRequestFactory()), authenticator);
    }

    /**
     * Builds numFields describe entries named by index, so 2 gives ObjectName0/ObjectLabel0 and
     * ObjectName1/ObjectLabel1. Each is a createable, non-nillable string field that is not
     * defaulted on create. Zero or less gives an empty list.
     */
    private static List<Map<String, Object>> getObjectFields(int numFields) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (int i = 0; i < numFields; i++) {
            Map<String, Object> field = new HashMap<>();
            field.put("name","ObjectName" + i);
            field.put("label","ObjectLabel" + i);
            field.put("createable", true);
            field.put("defaultedOnCreate", false);
            field.put("nillable", false);
            field.put("soapType", "xsd:string");
            field.put("type", "string");
            ret.add(field);
        }
        return ret;
    }
    private static InternalHttpClient mockHttpClientForIntegrationGetConfiguration(List<Map<String, Object>> fields) throws IOException {
        InternalHttpClient httpClient = Mockito.mock(InternalHttpClient.class);

        Map<String, Object> describeGlobalMap = new HashMap<>();
        List<Map<String, Object>> sobjects = getsobjects();
        describeGlobalMap.put("sobjects", sobjects);
        // Both JSON bodies are serialized once here and reused by every mocked call.
        String describeGlobalStr = new ObjectMapper().writeValueAsString(describeGlobalMap);

        Map<String, Object> describeObjectMap = new HashMap<>();
        describeObjectMap.put("fields", fields);
        String describeObjectStr = new ObjectMapper().writeValueAsString(describeObjectMap);

        // A POST is answered with exactly the same JSON as the describe call.
        String postString = describeObjectStr;

        Mockito.when(httpClient.execute(ArgumentMatchers.<HttpRequestBase>any())).thenAnswer(new Answer<HttpResponse>() {
            public HttpResponse answer(InvocationOnMock invocation) throws Throwable {
                Object argument = invocation.getArguments()[0];
                if (argument instanceof HttpGet) {
                    String urlString = ((HttpGet) argument).getURI().toString();
                    // String.matches must match the whole URL, so this branch takes only URLs
                    // ending in sobjects/. The next branch takes URLs with a later segment ending
                    // in describe/; for example, .../sobjects/Account/describe/ falls to the
                    // second branch.
                    if (urlString.matches(".*sobjects\\/")) {
                        return mockHttpResponse(describeGlobalStr);
                    } else if (urlString.matches(".*sobjects\\/.*describe\\/")) {
                        return mockHttpResponse(describeObjectStr);
                    } else {
                        // A GET to any other URL makes execute throw this RuntimeException instead
                        // of returning a response.
                        throw new RuntimeException("Invalid uri found: " + urlString);
                    }
                } else if (argument instanceof HttpPost) {
                    return mockHttpResponse(postString);
                } else {
                    throw new RuntimeException("Invalid Http Request found: " + argument);
                }
            }
        });
        return httpClient;
    }

    /**
     * Three global-describe entries: two marked createable and one not.
     */
    private static List<Map<String, Object>> getsobjects() {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(ImmutableMap.of("createable", true, "name", "Createable"));
        list.add(ImmutableMap.of("createable", true, "name", "Createable2"));
        list.add(ImmutableMap.of("createable", false, "name", "NotCreateable"));
        return list;
    }

    /**
     * Every mocked response has status 200, an empty header array and the given string as its
     * entity.
     */
    private static HttpResponse mockHttpResponse(String entity) throws UnsupportedEncodingException {
        BasicStatusLine success = new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "success");
        HttpResponse httpResponse = new BasicHttpResponse(success);
        httpResponse.setEntity(new StringEntity(entity));
        httpResponse.setHeaders(new Header[0]);
        return httpResponse;
    }

}
