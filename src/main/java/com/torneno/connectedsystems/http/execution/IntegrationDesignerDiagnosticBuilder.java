/*
 * Gathers HTTP request and response details into a diagnostic dictionary for the designer and
 * masks credentials before they are recorded. Some setters write straight into the inherited
 * httpDiagnosticInfo (status line, bodies, error fields), while others store raw values in fields
 * (request line, request headers, response headers, API key configuration, authorization flags).
 * build() then processes the stored values: it masks the API key in the query string or in the
 * headers, masks Authorization and AWS token headers according to the flags, and records response
 * headers, adding as encodedBodyHeaders any initial headers missing from the final set, before
 * wrapping everything in a Diagnostic. Because masking happens only inside build(), the API
 * configuration and flags must be set before buildForWrite or buildForRead, which both call
 * build().
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.torneno.connectedsystems.http.converter.DiagnosticConverter;
import com.torneno.connectedsystems.http.execution.error.IntegrationErrorInfo;
import com.torneno.connectedsystems.http.validator.HttpBodyValidator;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.HttpHeaderConstants;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.util.FluentRecord;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * DiagnosticBuilder implementation for the designer.  Similar to TimingDiagnosticBuilder, but
 * also masks sensitive data such as API keys and authorization headers.
 */
public class IntegrationDesignerDiagnosticBuilder extends TimingDiagnosticBuilder {
    /**
     * Placeholder written in place of masked API key values, AWS access keys and security tokens.
     */
    public static final String ENCRYPTED_VALUE_STRING = "**********";
    public static final String AUTHORIZATION_KEY = "Authorization";
    /**
     * Replaces the entire Authorization value for client credential, GSA and OAuth SAML grant
     * authorization.
     */
    public static final String MASKED_ACCESS_TOKEN = "Bearer ******";

    private String requestLine;
    private Header[] requestHeaders;
    /**
     * Response headers before and after processing; populateResponseHeaders prefers the final set
     * and reports initial headers absent from it separately.
     */
    private Header[] initialResponseHeaders;
    private Header[] finalResponseHeaders;
    private APIConfiguration apiConfiguration;
    private boolean isClientCredentialAuthorization;
    private boolean isGsaAuthorization;
    private boolean isOAuthSamlGrantAuthorization;
    private boolean isAwsSignatureV4Authorization;
    private final ServiceContextProvider contextProvider;

    public IntegrationDesignerDiagnosticBuilder(ServiceContextProvider contextProvider) {
        super();
        this.contextProvider = contextProvider;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addRequestHeaders(Header[] rawHeaders) {
        // Copied so that removeAPIKeyValueFromHeaders, which replaces array slots in place, never
        // alters the caller's array; a null array throws here.
        this.requestHeaders = Arrays.copyOf(rawHeaders, rawHeaders.length);
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addStatusLine(String statusLine) {
        httpDiagnosticInfo.put("statusLine", statusLine);
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addRequestLine(String requestLine) {
        this.requestLine = requestLine;
        return this;
    }

    @Override
    public DiagnosticBuilder addRequestBody(StringEntitySupplier entitySupplier) throws IOException, TalsatraException {
        // The body is read and truncated right away, using the service context, rather than when
        // build runs.
        this.httpDiagnosticInfo.put("requestBody", HttpBodyValidator.truncateBody(contextProvider.get(),
            entitySupplier.getRequestAsString()));
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addErrorCode(String errorCode) {
        httpDiagnosticInfo.put("errorCode", errorCode);
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addErrorMessage(String errorMessage) {
        httpDiagnosticInfo.put("errorMessage", errorMessage);
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addErrorTitle(String errorTitle) {
        httpDiagnosticInfo.put("errorTitle", errorTitle);
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addErrorGuidance(String errorGuidance) {
        httpDiagnosticInfo.put("errorGuidance", errorGuidance);
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder addContentTypeDisplayHint(String hint) {
        httpDiagnosticInfo.put("contentTypeDisplayHint", hint);
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder setInitialResponseHeaders(Header[] headers) {
        // Cloned so that later changes to the caller's array do not reach the diagnostics; a null
        // array throws.
        this.initialResponseHeaders = headers.clone();
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder setFinalResponseHeaders(Header[] headers) {
        this.finalResponseHeaders = headers.clone();
        return this;
    }

    @Override
    public DiagnosticBuilder setResponseBodySupplier(Supplier<String> stringSupplier) {
        // The supplier is called immediately, so the response body is fixed at this point and not
        // at build time.
        this.httpDiagnosticInfo.put("responseBody", stringSupplier.get());
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder setAPIConfiguration(APIConfiguration apiConfiguration) {
        this.apiConfiguration = apiConfiguration;
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder setIsClientCredentialAuthorization(boolean isClientCredentialAuthorization) {
        this.isClientCredentialAuthorization = isClientCredentialAuthorization;
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder setIsGsaAuthorization(boolean isGsaAuthorization) {
        this.isGsaAuthorization = isGsaAuthorization;
        return this;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder setIsOAuthSamlGrantAuthorization(boolean isOAuthSamlGrantAuthorization) {
        this.isOAuthSamlGrantAuthorization = isOAuthSamlGrantAuthorization;
        return this;
    }

    /**
     * Returns the initial headers that CollectionUtils.removeAll finds absent from the final set,
     * judged by Header equality; the input arrays are left untouched.
     */
    private Header[] resolvedHeaderDifferences() {
        Collection<Header> initialResponseHeadersCollection = Arrays.asList(initialResponseHeaders);
        Collection<Header> finalResponseHeadersCollection = Arrays.asList(finalResponseHeaders);
        return (Header[]) CollectionUtils.removeAll(initialResponseHeadersCollection, finalResponseHeadersCollection).toArray(new Header[0]);
    }

    private void populateResponseHeaders() {
        // Final headers take precedence and initial headers are used only when no final set
        // exists; with neither set, no responseHeaders key is written.
        if (finalResponseHeaders != null) {
            Header[] encodedBodyHeaders = resolvedHeaderDifferences();
            if (encodedBodyHeaders.length > 0) {
                addHeaders(encodedBodyHeaders, "encodedBodyHeaders");
            }
            addHeaders(finalResponseHeaders, "responseHeaders");
        } else if (initialResponseHeaders != null) {
            addHeaders(initialResponseHeaders, "responseHeaders");
        }
    }

    @Override
    public void addErrorInfoToDiagnostics(IntegrationErrorInfo integrationErrorInfo) {
        // A null error info leaves any previously set error fields unchanged.
        if (integrationErrorInfo != null) {
            this.addErrorCode(integrationErrorInfo.getErrorCode())
                .addErrorTitle(integrationErrorInfo.getErrorTitle())
                .addErrorMessage(integrationErrorInfo.getErrorMessage())
                .addErrorGuidance(integrationErrorInfo.getErrorGuidance());
        }
    }

    private String removeAPIKeyValueFromRequestLine(String requestLine) {
        // determine the value we want to search/replace from the request line (located in index of 1)
        String[] requestLinesParts = requestLine.split(" ");
        String uriWithParameters = requestLinesParts[1];
        try {
            URIBuilder uriBuilder = new URIBuilder(uriWithParameters);
            List<NameValuePair> queryParams = uriBuilder.getQueryParams();
            for (int i = 0; i < queryParams.size(); i++) {
                NameValuePair param = queryParams.get(i);
                // A parameter is masked only when both its name and its value equal the configured
                // key, so a parameter with the same name but another value stays visible.
                if (apiConfiguration.getApiKeyName().equals(param.getName()) && apiConfiguration.getApiKeyValue().equals(param.getValue())) {
                    NameValuePair encryptedNameValuePair = new BasicNameValuePair(param.getName(), ENCRYPTED_VALUE_STRING);
                    queryParams.set(i, encryptedNameValuePair);
                }
            }
            // The edited parameter list replaces the query, and the line is rejoined with single
            // spaces around the rebuilt URI.
            uriBuilder.setParameters(queryParams);
            requestLinesParts[1] = uriBuilder.toString();
            requestLine = String.join(" ", requestLinesParts);
            return requestLine;
        } catch (URISyntaxException e) {
            // this request line somehow doesn't match normal URI syntax
            // we can't parse it so just return it
            return requestLine;
        }
    }

    private Header[] removeAPIKeyValueFromHeaders(Header[] headers) {
        String apiKeyName = apiConfiguration.getApiKeyName();
        String apiKeyValue = apiConfiguration.getApiKeyValue();
        for (int i = 0; i < headers.length; i++) {
            Header rawHeader = headers[i];
            // Name and value are compared case-sensitively here, unlike the AWS branch in
            // addRequestHeadersToDiagnostics, which ignores case.
            if (apiKeyName.equals(rawHeader.getName()) && apiKeyValue.equals(rawHeader.getValue())) {
                headers[i] = new BasicHeader(rawHeader.getName(), ENCRYPTED_VALUE_STRING);
            }
        }
        return headers;
    }

    private IntegrationDesignerDiagnosticBuilder addHeaders(Header[] rawHeaders, String headerKey) {
        Record[] convertedHeaders = toRecords(rawHeaders);
        httpDiagnosticInfo.put(headerKey, convertedHeaders);
        return this;
    }

    private Record[] toRecords(Header[] headers) {
        // Each header becomes a record of the HTTP header type with its name and value, in the
        // same order as the array.
        Type type = Type.getType(HttpHeaderConstants.QNAME);
        Record[] records = new Record[headers.length];
        for (int i = 0; i < headers.length; i++) {
            records[i] = FluentRecord.create(type)
                .put("name", headers[i].getName())
                .put("value", headers[i].getValue())
                .toRecord();
        }
        return records;
    }

    private void addRequestLineToDiagnostics() {
        // The API key is masked in the request line only when it travels as a query parameter;
        // when it is sent as a header, addRequestHeadersToDiagnostics masks it instead.
        if (apiConfiguration != null && !apiConfiguration.isSendAsHeader()) {
            requestLine = removeAPIKeyValueFromRequestLine(requestLine);
        }
        httpDiagnosticInfo.put("requestLine", requestLine);
    }

    private void addRequestHeadersToDiagnostics() {
        // When no request headers were set, no requestHeaders key is written.
        if (requestHeaders != null) {

            if (apiConfiguration != null && apiConfiguration.isSendAsHeader()) {
                requestHeaders = removeAPIKeyValueFromHeaders(requestHeaders);
            }

            // The header name is matched case-sensitively, and the whole value becomes the masked
            // bearer text.
            if (isClientCredentialAuthorization || isGsaAuthorization || isOAuthSamlGrantAuthorization) {
                requestHeaders = Arrays.stream(requestHeaders).map(header ->
                    AUTHORIZATION_KEY.equals(header.getName()) ? new BasicHeader(AUTHORIZATION_KEY, MASKED_ACCESS_TOKEN) : header)
                    .toArray(Header[]::new);
            }

            // Matches names ignoring case and rewrites them in fixed casing; only the access key
            // inside Credential is masked, while the security token is replaced whole.
            if (isAwsSignatureV4Authorization) {
                requestHeaders = Arrays.stream(requestHeaders).map(header -> {
                    if (AUTHORIZATION_KEY.equalsIgnoreCase(header.getName())) {
                        String authValue = maskAws4Auth(header.getValue());
                        return new BasicHeader(AUTHORIZATION_KEY, authValue);
                    } else if ("X-Amz-Security-Token".equalsIgnoreCase(header.getName())) {
                        return new BasicHeader("X-Amz-Security-Token", ENCRYPTED_VALUE_STRING);
                    }
                    return header;
                }).toArray(Header[]::new);
            }

            Record[] convertedHeaders = toRecords(requestHeaders);
            httpDiagnosticInfo.put("requestHeaders", convertedHeaders);
        }
    }

    /**
     * Mask the access key in the Credential part of an AWS Signature V4 Authorization header.
     *
     * @param authorization The original Authorization header value.
     * @return A new authorization string with the access key masked.
     */
    private String maskAws4Auth(String authorization) {
        StringBuilder builder = new StringBuilder(authorization);
        int start = authorization.indexOf("Credential=") + "Credential=".length();
        String credential = authorization.substring(start);
        credential = credential.substring(0, credential.indexOf("/"));
        int end = start + credential.length();
        builder.replace(start, end, ENCRYPTED_VALUE_STRING);
        authorization = builder.toString();
        return authorization;
    }

    @Override
    public Diagnostic build() {
        // Masked request data and response headers are written into httpDiagnosticInfo before the
        // Diagnostic is built from it under a fixed diagnostic name.
        addRequestLineToDiagnostics();
        addRequestHeadersToDiagnostics();
        populateResponseHeaders();
        return new Diagnostic("com.talsatra.integration.httpcore.http-diagnostics", httpDiagnosticInfo.toValue());
    }

    @Override
    public Value<Dictionary> buildForWrite(Value result) {
        // Expects the result to hold a Dictionary; the returned value is that dictionary's entries
        // plus a "diagnostics" entry built from this builder.
        FluentDictionary fluentDictionary = FluentDictionary.fromExistingDictionary((Dictionary) result.getValue());
        fluentDictionary.put("diagnostics", DiagnosticConverter.convertDiagnosticToValue(build()));
        return  fluentDictionary.toValue();
    }

    @Override
    public void buildForRead(TalsatraScriptContext scriptContext) {
        // Appends this builder's diagnostic to the script context rather than returning it.
        scriptContext.getDiagnostics().add(build());
    }

    @Override
    public boolean isInIntegrationDesigner() {
        // Always true for this builder.
        return true;
    }

    @Override
    public IntegrationDesignerDiagnosticBuilder setIsAwsSignatureV4Authorization(boolean isAwsSignatureV4Authorization) {
        this.isAwsSignatureV4Authorization = isAwsSignatureV4Authorization;
        return this;
    }
}
