/*
 * Defines a chained collector for the diagnostics of one HTTP integration call: request and status
 * lines, headers, bodies, error details, authorization kinds and start/end timing marks. Each
 * setter returns the builder, so calls can be chained. build() turns what was gathered into a
 * Diagnostic, while buildForWrite and buildForRead hand it on for the write and read paths. In the
 * pipeline shown, a builder is created per call and marked at the start and end of expression
 * evaluation around the request. build() is read only after the end mark.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.torneno.connectedsystems.http.execution.error.IntegrationErrorInfo;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.http.Header;

public interface DiagnosticBuilder {
    DiagnosticBuilder addRequestHeaders(Header[] requestHeaders);

    DiagnosticBuilder addStatusLine(String statusLine);

    DiagnosticBuilder addRequestLine(String requestLine);

    DiagnosticBuilder markTotalExpressionEvaluationStartTime();

    DiagnosticBuilder markTotalExpressionEvaluationEndTime();

    DiagnosticBuilder markRequestStartTime();

    DiagnosticBuilder markRequestEndTime();

    DiagnosticBuilder markDownloadStartTime();

    DiagnosticBuilder markDownloadEndTime();

    /**
     * The body arrives as a supplier, so the implementation decides whether to render it at all;
     * any IOException or TalsatraException thrown while rendering propagates out of this call.
     */
    DiagnosticBuilder addRequestBody(StringEntitySupplier requestBodySupplier) throws IOException, TalsatraException;

    DiagnosticBuilder addErrorCode(String errorCode);

    DiagnosticBuilder addErrorMessage(String errorMessage);

    DiagnosticBuilder addErrorTitle(String errorTitle);

    DiagnosticBuilder addErrorGuidance(String errorGuidance);

    DiagnosticBuilder addContentTypeDisplayHint(String contentTypeDisplayHint);

    DiagnosticBuilder setInitialResponseHeaders(Header[] headers);

    DiagnosticBuilder setFinalResponseHeaders(Header[] headers);

    /**
     * Like the request body, the response body is supplied lazily, as a String supplier, rather
     * than as a value.
     */
    DiagnosticBuilder setResponseBodySupplier(Supplier<String> responseBodySupplier);

    DiagnosticBuilder setAPIConfiguration(final APIConfiguration apiConfiguration);

    DiagnosticBuilder setIsClientCredentialAuthorization(boolean isClientCredentialAuthorization);

    DiagnosticBuilder setIsGsaAuthorization(boolean isGsaAuthorization);

    DiagnosticBuilder setIsOAuthSamlGrantAuthorization(boolean isOAuthSamlGrantAuthorization);

    /**
     * Unlike the setters, this returns nothing and cannot be chained.
     */
    void addErrorInfoToDiagnostics(IntegrationErrorInfo errorInfo);

    Diagnostic build();

    /**
     * The write path passes the call's result value and gets back a dictionary value; the read
     * path instead passes its script context and gets nothing back.
     */
    Value<Dictionary> buildForWrite(Value value);
    void buildForRead(TalsatraScriptContext talsatraScriptContext);
    boolean isInIntegrationDesigner();
    DiagnosticBuilder setIsAwsSignatureV4Authorization(boolean isAwsSignatureV4Authorization);

    /** Supplies the request body as a string for diagnostics.
     */
    interface StringEntitySupplier {
        /**
         * Any checked exception thrown here surfaces through addRequestBody.
         */
        String getRequestAsString() throws IOException, TalsatraException;
    }
}
