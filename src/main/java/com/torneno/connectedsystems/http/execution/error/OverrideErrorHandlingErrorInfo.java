/*
 * Carries error info for designer-overridden error handling, taken either from a fixed text bundle
 * by error code or from an IntegrationError record. It also holds a free detail string that is
 * exported as the record's detail field.
 */
package com.torneno.connectedsystems.http.execution.error;

import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;

public class OverrideErrorHandlingErrorInfo extends AbstractIntegrationErrorInfo {

    public static final String TEXT_BUNDLE = "text.java.com.torneno.integrationdesigner.execution.error.ErrorHandlingOverrideErrorInfo";

    private final String errorDetail;

    public OverrideErrorHandlingErrorInfo(final ServiceContext serviceContext, final String errorCode, final String errorDetail) {
        // No message tokens are passed, so message texts get no placeholder values.
        super(TEXT_BUNDLE, serviceContext, errorCode, null);
        this.errorDetail = errorDetail;
    }

    public OverrideErrorHandlingErrorInfo(com.torneno.core.data.Record integrationError) {
        super(integrationError);
        // A null record gives a null detail, which matches the null title and message the
        // superclass sets.
        if(integrationError == null){
            this.errorDetail = null;
        } else {
            this.errorDetail = (String)integrationError.get("detail");
        }
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public Value toIntegrationErrorCdt() {

        String runtimeErrorTitle = getRuntimeErrorTitle();
        String runtimeErrorMessage = getRuntimeErrorMessage();
        String errorDetail = getErrorDetail();
        return toRecord(runtimeErrorTitle, runtimeErrorMessage, errorDetail);
    }
}
