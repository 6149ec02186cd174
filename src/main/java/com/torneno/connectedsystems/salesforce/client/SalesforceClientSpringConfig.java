/*
 * Wires the Salesforce client's metrics logging and response error handling into a
 * SalesforceClientFactory bean. Two sinks, Prometheus and trace, are registered as beans of the
 * same LoggingSink type. Spring gathers every bean of that type into the list given to
 * SalesforceClientMetricsLogger. The factory bean then gets that logger, the error-handler factory
 * bean and the optional proxy HTTP client builder.
 */
package com.torneno.connectedsystems.salesforce.client;

import com.torneno.connectedsystems.metrics.LoggingSink;
import com.torneno.connectedsystems.salesforce.client.impl.SalesforceHttpResponseErrorHandlerFactoryImpl;
import com.torneno.connectedsystems.salesforce.client.metrics.SalesforceClientMetricsData;
import com.torneno.connectedsystems.salesforce.client.metrics.SalesforceClientMetricsLogger;
import com.torneno.connectedsystems.salesforce.client.metrics.SalesforceClientMetricsPrometheusLoggingSink;
import com.torneno.connectedsystems.salesforce.client.metrics.SalesforceClientMetricsTraceLoggingSink;
import com.torneno.record.salesforce.SalesforceProxyHttpClientBuilder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SalesforceClientSpringConfig {

    /**
     * With required set to false the field stays null when the context has no
     * SalesforceProxyHttpClientBuilder bean, and that null is passed to the factory.
     */
    @Autowired(required = false)
    private SalesforceProxyHttpClientBuilder proxyHttpClientBuilder;

    @Bean
    public LoggingSink<SalesforceClientMetricsData> salesforceClientMetricsPrometheusLoggingSink() {
        return new SalesforceClientMetricsPrometheusLoggingSink();
    }

    @Bean
    public LoggingSink<SalesforceClientMetricsData> salesforceClientMetricsTraceLoggingSink() {
        return new SalesforceClientMetricsTraceLoggingSink();
    }

    /**
     * The list holds every LoggingSink<SalesforceClientMetricsData> bean in the context, so a new
     * sink bean joins the logging without changes here.
     */
    @Bean
    public SalesforceClientMetricsLogger salesforceClientMetricsLogger(
            List<LoggingSink<SalesforceClientMetricsData>> loggingSinks
    ) {
        return new SalesforceClientMetricsLogger(loggingSinks);
    }

    @Bean
    public SalesforceClientFactory salesforceClientFactory(
            SalesforceClientMetricsLogger salesforceClientMetricsLogger,
            SalesforceHttpResponseErrorHandlerFactory salesforceHttpResponseErrorHandlerFactory) {
        return new SalesforceClientFactory(salesforceClientMetricsLogger,
                proxyHttpClientBuilder,
                salesforceHttpResponseErrorHandlerFactory);
    }

    /**
     * The bean name comes from this method name, not the type name; the factory bean above finds
     * it by type.
     */
    @Bean
    public SalesforceHttpResponseErrorHandlerFactory salesforceHttpClientHttpResponseValidatorFactory() {
        return new SalesforceHttpResponseErrorHandlerFactoryImpl();
    }
}
