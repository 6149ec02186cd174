/*
 * Records only timing marks in a diagnostic record; every other add and set method ignores its
 * argument and returns the same builder, so chained calls still work. Each mark method writes the
 * current time under its own key into the shared httpDiagnosticInfo record. build wraps that
 * record in a Diagnostic named DIAGNOSTIC_NAME, so marks must be taken before build to appear in
 * it. buildForWrite hands back its argument unchanged, buildForRead adds nothing, and
 * isInIntegrationDesigner reports false.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.torneno.connectedsystems.http.execution.error.IntegrationErrorInfo;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.HttpDiagnosticInfoConstants;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentRecord;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.http.Header;

/**
 * When only timing diagnostic info is desired, replace other diagnostic builder options 
 * with a null-ish operation.  This class only inserts timing info via the mark... methods.
 * All other methods are noops.
 */
public class TimingDiagnosticBuilder implements DiagnosticBuilder{
  /**
   * Mutable record built from the type named by HttpDiagnosticInfoConstants.QNAME; the mark
   * methods write into it and build reads it, so the timings of every mark call on this builder
   * end up in one diagnostic.
   */
  final FluentRecord httpDiagnosticInfo = FluentRecord.create(Type.getType(HttpDiagnosticInfoConstants.QNAME));
  /**
   * Name given to the Diagnostic that build returns.
   */
  static public final String DIAGNOSTIC_NAME = "com.talsatra.integration.httpcore.http-diagnostics";

	@Override
	public DiagnosticBuilder addRequestHeaders(Header[] rawHeaders) {
		return this;
	}

	@Override
	public DiagnosticBuilder addStatusLine(String statusLine) {
		return this;
	}

	@Override
	public DiagnosticBuilder addRequestLine(String requestLine) {
		return this;
	}

	/**
	 * The mark methods come in start and end pairs with distinct keys, so each phase keeps both
	 * ends and a reader can subtract them.
	 */
	@Override
	public DiagnosticBuilder markTotalExpressionEvaluationStartTime() {
		return markTime("totalExpressionEvaluationStartTime");
	}

	@Override
	public DiagnosticBuilder markTotalExpressionEvaluationEndTime() {
		return markTime("totalExpressionEvaluationEndTime");
	}

	@Override
	public DiagnosticBuilder markRequestStartTime() {
		return markTime("requestStartTime");
	}

	@Override
	public DiagnosticBuilder markRequestEndTime() {
		return markTime("requestEndTime");
	}

	@Override
	public DiagnosticBuilder markDownloadStartTime() {
		return markTime("downloadStartTime");
	}

	@Override
	public DiagnosticBuilder markDownloadEndTime() {
		return markTime("downloadEndTime");
	}

	@Override
	public DiagnosticBuilder addRequestBody(StringEntitySupplier entitySupplier)
			throws IOException, TalsatraException {
		return this;
	}

	/**
	 * Stores Cast.toKTimestamp of the current wall-clock milliseconds as a Double under the key; a
	 * repeated mark for the same key replaces the earlier value, so only the last call counts.
	 */
	private DiagnosticBuilder markTime(String key) {
		httpDiagnosticInfo.put(key, Double.valueOf(Cast.toKTimestamp(System.currentTimeMillis())));
		return this;
	}

	@Override
	public DiagnosticBuilder addErrorCode(String errorCode) {
		return this;
	}

	@Override
	public DiagnosticBuilder addErrorMessage(String errorMessage) {
		return this;
	}

	@Override
	public DiagnosticBuilder addErrorTitle(String errorTitle) {
		return this;
	}

	@Override
	public DiagnosticBuilder addErrorGuidance(String errorGuidance) {
		return this;
	}

	/**
	 * Unlike the other error methods this returns void, so it cannot sit in a call chain.
	 */
	@Override
	public void addErrorInfoToDiagnostics(IntegrationErrorInfo integrationErrorInfo) {
		return;
	}

	@Override
	public DiagnosticBuilder addContentTypeDisplayHint(String hint) {
		return this;
	}

	@Override
	public DiagnosticBuilder setInitialResponseHeaders(Header[] headers) {
		return this;
	}

	@Override
	public DiagnosticBuilder setFinalResponseHeaders(Header[] headers) {
		return this;
	}

	@Override
	public DiagnosticBuilder setResponseBodySupplier(Supplier<String> responseBody) {
		return this;
	}

	@Override
	public DiagnosticBuilder setAPIConfiguration(APIConfiguration apiConfiguration) {
	  return this;
  }

	@Override
	public DiagnosticBuilder setIsAwsSignatureV4Authorization(boolean isAwsSignatureV4Authorization) {
	  return this;
  }
	
	@Override
  public DiagnosticBuilder setIsClientCredentialAuthorization(boolean isClientCredentialAuthorization) {
		return this;
	}

	@Override
  public DiagnosticBuilder setIsGsaAuthorization(boolean isGsaAuthorization) {
	  return this;
  }

	@Override
	public DiagnosticBuilder setIsOAuthSamlGrantAuthorization(boolean isOAuthSamlBearerAssertionAuthorization) {
	  return this;
  }

	@Override
	public Diagnostic build() {
		// toValue is read at build time, so marks taken after build are not in the returned
		// Diagnostic.
		return new Diagnostic(DIAGNOSTIC_NAME, httpDiagnosticInfo.toValue());
	}

	@Override
	public Value<Dictionary> buildForWrite(Value result) {
		// The result goes back as given, with no diagnostic data merged into it.
		return result;
	}

	@Override
	public void buildForRead(TalsatraScriptContext scriptContext) {
	}

	/**
	 * Reports false whatever calls were made on this builder.
	 */
	@Override
  public boolean isInIntegrationDesigner() {
    return false;
  }

}
