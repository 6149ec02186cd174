/*
 * Wraps the rest of the pipeline in OAuth retry handling, and passes non-OAuth contexts straight
 * through. The original config descriptors are captured once. Each attempt the retry service makes
 * then installs its own execution context on the shared pipeline context, plus fresh clones of
 * both descriptors, so changes made by an earlier attempt never reach the next one. If the token
 * service fails, the originals are put back and the error is rethrown as a PipelineException.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.templateframework.functions.OAuthFunctionRetryService;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.transformations.ConfigDescriptorCloner;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;

public class RetryOAuthStep<TReturn> extends AbstractIntegrationPipelineStep<TReturn> {
    /**
     * Decides how many times, and with which execution context, the wrapped downstream call is
     * run.
     */
    private final OAuthFunctionRetryService retryService;
    /**
     * Produces a separate copy of a descriptor for each attempt; it can throw IOException.
     */
    private final ConfigDescriptorCloner cloner;

    public RetryOAuthStep(PipelineStep next, OAuthFunctionRetryService retryService, ConfigDescriptorCloner cloner) {
        super(next);
        this.retryService = retryService;
        this.cloner = cloner;
    }

    @Override
    public TReturn execute(IntegrationTemplate template, IntegrationPipelineContext context) {
        if (!context.isOauth()) {
            return super.execute(template, context);
        }
        // Captured before any attempt; these references are the source of every clone and of the
        // restore in the catch block.
        ConfigurationDescriptor integrationConfigDescriptor = context.getIntegrationConfigDescriptor();
        ConfigurationDescriptor connectedSystemConfigDescriptor = context.getConnectedSystemConfigDescriptor();
        try {
            // Invoked by the retry service with the ExecutionContext for the attempt, which must
            // be set on the shared context before the downstream steps read it.
            Function<ExecutionContext, TReturn> retryableFunction = (ExecutionContext executionContext) -> {
                context.setExecutionContext(executionContext);
                // Each attempt works on its own copy of the original config descriptors
                this.cloneConfigDescriptor(integrationConfigDescriptor, context::setIntegrationConfigDescriptor);
                this.cloneConfigDescriptor(connectedSystemConfigDescriptor, context::setConnectedSystemConfigDescriptor);
                return super.execute(template, context);
            };
            // The retry service gets the current execution context, the connected system id and
            // the OAuth config data along with the function to retry.
            TReturn result = retryService.retryFunction(retryableFunction,
                    context.getExecutionContext(),
                    context.getConnectedSystemUuid(),
                    context.getOAuthConfigData()
            );
            return result;
        } catch (CstOAuthTokenServiceException e) {
            // If we have an issue with OAuth, restore the original config descriptors so we don't pass tainted
            // descriptors up the chain
            context.setIntegrationConfigDescriptor(integrationConfigDescriptor);
            context.setConnectedSystemConfigDescriptor(connectedSystemConfigDescriptor);
            throw new PipelineException(e);
        }
    }

    private void cloneConfigDescriptor(ConfigurationDescriptor configurationDescriptor, Consumer<ConfigurationDescriptor> setConfigDescriptor) {
        ConfigurationDescriptor cloneConfigDescriptor;
        try {
            cloneConfigDescriptor = cloner.clone(configurationDescriptor);
        } catch (IOException e) {
            // Wrapped in an unchecked exception because this runs inside a Function, whose apply
            // cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
        setConfigDescriptor.accept(cloneConfigDescriptor);
    }


    /**
     * Generic so the same step can wrap pipelines with any return type.
     */
    public static <T> PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, T> getConstructor(OAuthFunctionRetryService retryService, ConfigDescriptorCloner cloner) {
        return next -> new RetryOAuthStep<>(next, retryService, cloner);
    }
}
