/*
 * Groups the Spring configuration for the Salesforce connected-system reader: importing this one
 * class registers the record-source beans, the Salesforce client beans and the reader metrics
 * beans together.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.salesforce.client.SalesforceClientSpringConfig;
import com.torneno.connectedsystems.salesforce.query.metrics.ConnectedSystemReaderMetricsSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({IntegrationsRecordSourceSpringConfig.class, SalesforceClientSpringConfig.class, ConnectedSystemReaderMetricsSpringConfig.class})
public class ConnectedSystemSalesforceSpringConfig {
}
