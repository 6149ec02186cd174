/*
 * Builds three proxy pipelines, for ConnectedSystemTemplate, IntegrationTemplate and ClientApi,
 * from the same ordered list of step constructors, and a ProxyPipelineFactory that holds all
 * three. The pipelines share one thread pool, whose size comes from
 * ConnectedSystemTemplateConfiguration and whose queue is tied to the product metrics logger. The
 * logger and the configuration are in turn built from the injected aggregated data collector and
 * IntegrationConfiguration.
 */
package com.torneno.connectedsystems.templateframework;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.contracts.IntegrationConfiguration;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemTemplateConfiguration;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.EntryExitProxyStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.ExceptionLoggingProxyStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.ExecutorProxyStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.InvocationProxyStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.LoggedExecutorProxyQueue;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.ProxyPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.ProxyPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.ProxyPipelineFactory;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.TimingProxyStep;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;
import com.torneno.monitoring.prometheus.MonitoredThreadPoolExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This class contains the configuration to construct the pipeline that is used to service requests that come into the
 * CST Framework.  The pipeline is built up by {@code PipelineSteps} in the order in which they are defined in
 * {@code stepConstructorList}.
 */
@Configuration
public class ConnectedSystemsTemplateFrameworkProxyPipelineSpringConfig {

    @Autowired
    private IntegrationConfiguration integrationConfiguration;
    @Autowired
    private CstfProductMetricsAggregatedDataCollector cstfProductMetricsAggregatedDataCollector;

    /**
     * Wraps the injected aggregated data collector; the same logger bean is later given to the
     * thread pool's queue.
     */
    @Bean
    public CstfProductMetricsLogger cstfProductMetricsLogger() {
        return new CstfProductMetricsLogger(cstfProductMetricsAggregatedDataCollector);
    }

    @Bean
    public ConnectedSystemTemplateConfiguration connectedSystemTemplateConfiguration() {
        // Thread pool size is read from this object, so it must be built from
        // IntegrationConfiguration before the pool bean.
        return new ConnectedSystemTemplateConfiguration(integrationConfiguration);
    }

    @Bean
    public ExecutorService cstfThreadPool(final CstfProductMetricsLogger cstfProductMetricsLogger,
                                          final ConnectedSystemTemplateConfiguration connectedSystemTemplateConfiguration) {
        // The queue holds the metrics logger, so pool work passing through it can be reported to
        // product metrics.
        final LoggedExecutorProxyQueue queue = new LoggedExecutorProxyQueue(cstfProductMetricsLogger);
        final int threadPoolSize = connectedSystemTemplateConfiguration.getThreadPoolSize();
        // The same threadPoolSize is passed as both leading size arguments with a zero keep-alive
        // in milliseconds; the trailing string names this pool.
        return new MonitoredThreadPoolExecutor(
                threadPoolSize, threadPoolSize,0L, TimeUnit.MILLISECONDS, queue,
                "ConnectedSystemsTemplateFrameworkProxyPipelineSpringConfig");
    }

    /**
     * Spring matches each parameter by its full generic type, so the three ProxyPipeline beans
     * below land on the right argument even though they share the raw type ProxyPipeline.
     */
    @Bean
    public ProxyPipelineFactory proxyPipelineFactory(ProxyPipeline<ConnectedSystemTemplate> proxyPipelineForConnectedSystem,
                                                     ProxyPipeline<IntegrationTemplate> proxyPipelineForIntegration,
                                                     ProxyPipeline<ClientApi> proxyPipelineForClientApi) {
        final ProxyPipelineFactory proxyPipelineFactory = new ProxyPipelineFactory(proxyPipelineForConnectedSystem,
                proxyPipelineForIntegration, proxyPipelineForClientApi);

        return proxyPipelineFactory;
    }

    @Bean
    public ProxyPipeline<ConnectedSystemTemplate> proxyPipelineForConnectedSystem(final ExecutorService cstfThreadPool){
        // Each pipeline gets its own list from stepConstructorList, but the executor step in every
        // list captures the same cstfThreadPool bean.
        final List<PipelineStepConstructor<ConnectedSystemTemplate, ProxyPipelineContext, Object>> stepConstructorList = stepConstructorList(cstfThreadPool);
        return new ProxyPipeline<>(stepConstructorList);
    }

    @Bean
    public ProxyPipeline<IntegrationTemplate> proxyPipelineForIntegration(final ExecutorService cstfThreadPool){
        final List<PipelineStepConstructor<IntegrationTemplate, ProxyPipelineContext, Object>> stepConstructorList = stepConstructorList(cstfThreadPool);
        return new ProxyPipeline<>(stepConstructorList);
    }

    @Bean
    public ProxyPipeline<ClientApi> proxyPipelineForClientApi(final ExecutorService cstfThreadPool){
        final List<PipelineStepConstructor<ClientApi, ProxyPipelineContext, Object>> stepConstructorList = stepConstructorList(cstfThreadPool);
        return new ProxyPipeline<>(stepConstructorList);
    }

    /**
     * Each constructor takes the step after it as nextStep, and the class comment states the
     * pipeline is built in list order. So exception logging wraps timing, timing wraps entry/exit
     * logging, that wraps the executor step, and the executor step wraps InvocationProxyStep.
     * Reordering this list changes which steps see the work of the others. The generic T lets all
     * three pipelines use this one method.
     */
    private <T> List<PipelineStepConstructor<T, ProxyPipelineContext, Object>> stepConstructorList(final ExecutorService cstfThreadPool){
        // The value is in seconds, so 300 is five minutes. It is fixed here and not read from
        // ConnectedSystemTemplateConfiguration.
        final int timeoutSeconds = 300;
        // Arrays.asList gives a fixed-size list, so steps cannot be added to or removed from it
        // later.
        return Arrays.asList(
                ExceptionLoggingProxyStep::new,
                TimingProxyStep::new,
                EntryExitProxyStep::new,
                (final PipelineStep<T, ProxyPipelineContext, Object> nextStep) -> new ExecutorProxyStep<>(nextStep, cstfThreadPool, timeoutSeconds),
                InvocationProxyStep::new
        );
    }
}
