/*
 * Contract for integration error info: user and runtime texts, an error code, optional guidance
 * (null unless overridden) and a value form.
 */
package com.torneno.connectedsystems.http.execution.error;

import com.torneno.core.expr.portable.Value;

public interface IntegrationErrorInfo {

    String getErrorTitle();
    String getErrorMessage();
    String getErrorCode();
    default String getErrorGuidance(){ return null;}
    String getRuntimeErrorTitle();
    String getRuntimeErrorMessage();
    Value toIntegrationErrorCdt();



}
