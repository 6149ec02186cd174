/*
 * Checks the integration config descriptor for required fields that have no value. If any are
 * missing, it returns an error response and skips the downstream steps. The error text uses
 * Locale.US, while the optional diagnostic uses the session's locale. The diagnostic is stored on
 * the context only when diagnostics are enabled, and its start and end times bracket the error
 * construction.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.connectedsystems.templateframework.Resources;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.validate.RequiredFieldsValidator;
import com.torneno.core.expr.portable.common.Session;

import java.util.List;
import java.util.Locale;

public class ValidateRequiredFieldsStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {
    private final RequiredFieldsValidator validator;

    /**
     * Creates its own validator; the other constructor lets a caller supply one.
     */
    public ValidateRequiredFieldsStep(PipelineStep<IntegrationTemplate,
            IntegrationPipelineContext,
            IntegrationResponse.Builder> next
    ) {
        super(next);
        validator = new RequiredFieldsValidator();
    }

    public ValidateRequiredFieldsStep(RequiredFieldsValidator validator,
                                      PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> next
    ) {
        super(next);
        this.validator = validator;
    }

    @Override
    public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
        // An empty list means every required field has a value and execution continues downstream.
        List<String> missingFieldKeys = validator.validate(context.getIntegrationConfigDescriptor());
        if (!missingFieldKeys.isEmpty()) {
            // Taken before the error is built, so the diagnostic's duration covers building both
            // the error response and the diagnostic.
            long starttime = System.currentTimeMillis();
            // Example: missing keys ["url", "token"] become "url, token" in the message.
            String missingFieldsString = String.join(", ", missingFieldKeys);
            // The response text is fixed to US English whatever the session locale is.
            Locale executionLocale = Locale.US;
            IntegrationResponse.Builder executionResponse = IntegrationResponse.forError(
                    IntegrationError.builder()
                            .title(Resources.getMissingRequiredValueTitle(executionLocale))
                            .message(Resources.getMissingRequiredValueMessage(executionLocale, missingFieldsString))
                            .detail(Resources.getMissingRequiredValueDetail(executionLocale))
                            .build());
            if (context.areDiagnosticsEnabled()) {
                CstfDiagnosticBuilder cstfDiagnosticBuilder = getDiagnostics(starttime, context.getSession(), missingFieldsString);
                // Stored on the context because this path returns without running the downstream
                // steps.
                context.setCstfDiagnosticBuilder(cstfDiagnosticBuilder);
            }
            // Short-circuits: super.execute is never called when a required value is missing.
            return executionResponse;
        }
        return super.execute(template, context);
    }

    /**
     * Builds a designer diagnostic that repeats the same error title, message and detail,
     * localized with the session's locale.
     */
    private CstfDiagnosticBuilder getDiagnostics(long startTime, Session session, String missingFieldsString) {
        IntegrationDesignerDiagnostic designerDiagnostic = IntegrationDesignerDiagnostic.builder()
                .addErrorDiagnostic(IntegrationError.builder()
                        .title(Resources.getMissingRequiredValueTitle(session.getLocale()))
                        .message(Resources.getMissingRequiredValueMessage(session.getLocale(), missingFieldsString))
                        .detail(Resources.getMissingRequiredValueDetail(session.getLocale()))
                        .build())
                .build();
        // Taken after the diagnostic is built, so the recorded end time includes that work.
        long endTime = System.currentTimeMillis();
        CstfDiagnosticBuilder cstfDiagnosticBuilder = new CstfDiagnosticBuilder(designerDiagnostic, session);
        cstfDiagnosticBuilder.addExecutionStartTime(startTime);
        cstfDiagnosticBuilder.addExecutionEndTime(endTime);
        return cstfDiagnosticBuilder;
    }
}
