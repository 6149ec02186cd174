/*
 * Collects CSTF diagnostic fields in a FluentDictionary and wraps them in a Diagnostic named
 * DIAGNOSTIC_NAME. A builder either starts from an existing designer diagnostic's data, or starts
 * empty with both its start and end times set to now. Each add method overwrites its key and
 * returns the builder for chaining, and build() turns the current dictionary into the diagnostic's
 * value.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentDictionary;

/**
 * Builds CSTF diagnostics when logging a Diagnostic Event.
 */
public class CstfDiagnosticBuilder {

  public static final String DIAGNOSTIC_NAME = "com.talsatra.integration.cstfsdk.cstf-diagnostics";
  public static final String IS_OAUTH_ERROR = "isOAuthError";

  private FluentDictionary cstfDiagnosticBuilder;

  public CstfDiagnosticBuilder(IntegrationDesignerDiagnostic integrationDesignerDiagnostic, Session session) {
    // The designer diagnostic's data is wrapped with the session, so its fields are kept and later
    // puts add to or replace them.
    Dictionary integrationDiagnosticDictionary = Dictionary.of(integrationDesignerDiagnostic.getData(), session);
    this.cstfDiagnosticBuilder = FluentDictionary.fromExistingDictionary(integrationDiagnosticDictionary);
  }

  public CstfDiagnosticBuilder() {
    this.cstfDiagnosticBuilder = FluentDictionary.create();
    // The two clock reads are back to back, so the default start and end times are about equal
    // until callers set real ones.
    addExecutionStartTime(System.currentTimeMillis());
    addExecutionEndTime(System.currentTimeMillis());
  }

  public CstfDiagnosticBuilder addExecutionStartTime(long ms) {
    return addTime("requestStartTime", ms);
  }

  public CstfDiagnosticBuilder addExecutionEndTime(long ms) {
    return addTime("requestEndTime", ms);
  }

  public CstfDiagnosticBuilder addTotalExpressionEvaluationStartTime(long ms) {
    return addTime("totalExpressionEvaluationStartTime", ms);
  }

  public CstfDiagnosticBuilder addTotalExpressionEvaluationEndTime(long ms) {
    return addTime("totalExpressionEvaluationEndTime", ms);
  }

  public CstfDiagnosticBuilder isOAuthException(boolean isOAuthException) {
    // Writes the same key as IS_OAUTH_ERROR, stored as a boolean value.
    cstfDiagnosticBuilder.put("isOAuthError", Type.getBooleanValue(isOAuthException));
    return this;
  }

  private CstfDiagnosticBuilder addTime(String key, long ms) {
    // Every time field takes this path: the millisecond count goes through Cast.toKTimestamp and
    // is stored as a DOUBLE value, so a key set twice keeps the last time.
    cstfDiagnosticBuilder.put(key, Type.DOUBLE.valueOf(Cast.toKTimestamp(ms)));
    return this;
  }

  public Diagnostic build() {
    return new Diagnostic(DIAGNOSTIC_NAME, cstfDiagnosticBuilder.toValue());
  }

}
