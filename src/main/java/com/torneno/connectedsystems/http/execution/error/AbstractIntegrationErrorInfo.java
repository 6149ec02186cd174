/*
 * Holds the user-facing and runtime title and message for an integration error. They are built
 * either by looking up bundle keys for an error code or by copying fields from an existing
 * IntegrationError record. The bundle constructor fills the user-facing pair from the caller's
 * locale and the runtime pair from the US locale. The record constructor copies the record's title
 * and message into both pairs. Subclasses turn the runtime fields back into an IntegrationError
 * value through toRecord, which uses the same cached type as the record check.
 */
package com.torneno.connectedsystems.http.execution.error;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.IntegrationErrorConstants;
import com.torneno.core.util.FluentRecord;
import com.torneno.services.ServiceContext;

public abstract class AbstractIntegrationErrorInfo implements IntegrationErrorInfo {

    protected final String errorTitle;
    protected final String errorMessage;
    protected final String errorCode;
    /**
     * In the bundle constructor the runtime pair always comes from the US-locale bundle, so it
     * stays the same whatever the user's locale is.
     */
    protected final String runtimeErrorTitle;
    protected final String runtimeErrorMessage;
    /**
     * Resolved on first use by getIntegrationErrorType and reused after that.
     */
    private static Type integrationErrorType = null;

    /**
     * messageTokens fill placeholders in both message texts; for example, errorCode general reads
     * the key errorMessage.general.title.
     */
    public AbstractIntegrationErrorInfo(final String textBundle, final ServiceContext serviceContext, final String errorCode,
            final Object[] messageTokens) {
        ErrorInfoBundle bundle = new ErrorInfoBundle(textBundle, serviceContext.getLocale(), errorCode);

        this.errorCode = errorCode;
        this.errorTitle = bundle.getTitle();
        this.errorMessage = bundle.getMessage(messageTokens);
        this.runtimeErrorTitle = bundle.getRuntimeTitle();
        this.runtimeErrorMessage = bundle.getRuntimeMessage(messageTokens);

    }


    /**
     * The error code is fixed to designerOverride; a null record leaves all four texts null, and a
     * record of any other type throws before any field is read.
     */
    protected AbstractIntegrationErrorInfo(com.torneno.core.data.Record integrationError) {
        this.errorCode = "designerOverride";

        if(integrationError == null){
            runtimeErrorTitle = null;
            runtimeErrorMessage = null;
        } else {
            if (!getIntegrationErrorType().equals(integrationError.getType())) {
                throw new RuntimeException("Only IntegrationError type supported");
            }
            runtimeErrorTitle = (String) integrationError.get("title");
            runtimeErrorMessage = (String) integrationError.get("message");
        }
        // The user-facing fields copy the record's values, so no localization applies on this
        // path.
        errorTitle = runtimeErrorTitle;
        errorMessage = runtimeErrorMessage;

    }

    @Override
    public String getErrorTitle() {
        return errorTitle;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getRuntimeErrorTitle() {
        return runtimeErrorTitle;
    }

    @Override
    public String getRuntimeErrorMessage() {
        return runtimeErrorMessage;
    }

    /**
     * Each of the three strings is wrapped as a string Value and stored under the title, message
     * and detail fields of an IntegrationError record.
     */
    static Value toRecord(String errorTitle, String errorMessage, String errorDetail) {
        final FluentRecord fluentRecord = FluentRecord.create(getIntegrationErrorType())
                .put("title", stringToValue(errorTitle))
                .put("message", stringToValue(errorMessage))
                .put("detail", stringToValue(errorDetail));
        return fluentRecord.toValue();
    }

    /**
     * The type is looked up by IntegrationErrorConstants.QNAME only while the cached field is
     * still null.
     */
    private static Type getIntegrationErrorType() {
        if (integrationErrorType == null) {
            integrationErrorType = Type.getType(IntegrationErrorConstants.QNAME);
        }
        return integrationErrorType;
    }

    private static Value stringToValue(String stringValue) {
        return Type.STRING.valueOf(stringValue);
    }

}
