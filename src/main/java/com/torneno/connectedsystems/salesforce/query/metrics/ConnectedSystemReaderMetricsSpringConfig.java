/*
 * Registers one ConnectedSystemReaderMetricsLogger as a Spring bean through its no-argument
 * constructor, and Spring's default singleton scope shares that instance.
 */
package com.torneno.connectedsystems.salesforce.query.metrics;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemReaderMetricsSpringConfig {

    @Bean
    public ConnectedSystemReaderMetricsLogger connectedSystemReaderMetricsLogger() {
        return new ConnectedSystemReaderMetricsLogger();
    }
}
