/*
 * Spring wiring for reading records from connected systems, with Salesforce as the source type
 * registered here. A Convert bean feeds the configuration mapper, and that mapper joins the
 * client, metrics, converter and filter beans in a SalesforceDataReaderFactory. Every
 * ConnectedSystemSourceDataReaderFactory bean in the context is then collected into one
 * ConnectedSystemDataReaderFactory. Some collaborators are field-injected as optional and may
 * reach the constructors as null when the context holds no matching bean.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.salesforce.SalesforceConfigurationMapper;
import com.torneno.connectedsystems.salesforce.client.SalesforceClientFactory;
import com.torneno.connectedsystems.salesforce.client.SalesforceClientSpringConfig;
import com.torneno.connectedsystems.salesforce.converters.SalesforceDataConverterSpringConfig;
import com.torneno.connectedsystems.salesforce.converters.SoqlQueryResponseToBatchConverter;
import com.torneno.connectedsystems.salesforce.migration.SalesforceSourceTableUuidToUrnMigrationHelper;
import com.torneno.connectedsystems.salesforce.productmetrics.SalesforceProductMetrics;
import com.torneno.connectedsystems.salesforce.productmetrics.SalesforceProductMetricsSpringConfig;
import com.torneno.connectedsystems.salesforce.query.ConnectedSystemDataReaderFactory;
import com.torneno.connectedsystems.salesforce.query.ConnectedSystemSourceDataReaderFactory;
import com.torneno.connectedsystems.salesforce.query.SalesforceDataReaderFactory;
import com.torneno.connectedsystems.salesforce.query.metrics.ConnectedSystemReaderMetricsLogger;
import com.torneno.connectedsystems.salesforce.query.metrics.ConnectedSystemReaderMetricsSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Convert, SalesforceClientFactory, the metrics logger, the batch converter and the product
 * metrics are not defined in this class, so they must come from the imported configurations or
 * from elsewhere in the context.
 */
@Configuration
@Import({ConnectedSystemTransformationSpringConfig.class, SalesforceClientSpringConfig.class, ConnectedSystemReaderMetricsSpringConfig.class,
    SalesforceDataConverterSpringConfig.class, SalesforceProductMetricsSpringConfig.class
})
public class IntegrationsRecordSourceSpringConfig {

    // Optional injection: if no bean of this type exists, the field stays null and is passed on as
    // null to SalesforceDataReaderFactory.
    @Autowired(required = false)
    private ConnectedSystemService connectedSystemService;

    // Also optional; a missing parser reaches SalesforceDataReaderFactory as null.
    @Autowired(required = false)
    private SourceTableUrnParser sourceTableUrnParser;

    // Optional; when absent, the migration helper is built with a null generator.
    @Autowired(required = false)
    private SourceTableUrnGenerator sourceTableUrnGenerator;

    @Autowired(required = false)
    private SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;

    @Bean
    public SalesforceConfigurationMapper salesforceConfigurationMapper(Convert convert) {
        return new SalesforceConfigurationMapper(convert);
    }

    // Two injection styles meet here: the logger, mapper, client factory, product metrics,
    // converter and evaluator arrive as method parameters, while the connected system service and
    // the URN parser come from the optional fields. The return type is the interface, so this bean
    // also appears in the list that connectedSystemDataReaderFactory receives.
    @Bean
    public ConnectedSystemSourceDataReaderFactory salesforceDataReaderFactory(
            ConnectedSystemReaderMetricsLogger connectedSystemReaderMetricsLogger,
            SalesforceConfigurationMapper salesforceConfigurationMapper,
            SalesforceClientFactory salesforceClientFactory,
            SalesforceProductMetrics salesforceProductMetrics,
            SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter,
            SyncFilterExpressionEvaluator syncFilterExpressionEvaluator){
        return new SalesforceDataReaderFactory(connectedSystemReaderMetricsLogger, connectedSystemService, salesforceConfigurationMapper,
            salesforceClientFactory, salesforceProductMetrics, sourceTableUrnParser, soqlQueryResponseToBatchConverter, syncFilterExpressionEvaluator);
    }

    @Bean
    public SalesforceSourceTableUuidToUrnMigrationHelper salesforceSourceTableUuidToUrnMigrationHelper() {
        return new SalesforceSourceTableUuidToUrnMigrationHelper(sourceTableUrnGenerator);
    }

    // Spring fills the list with every bean of type ConnectedSystemSourceDataReaderFactory, the
    // Salesforce one above included, so a new source factory bean is picked up here without
    // editing this method.
    @Bean
    public ConnectedSystemDataReaderFactory connectedSystemDataReaderFactory(List<ConnectedSystemSourceDataReaderFactory> connectedSystemSourceDataReaderFactories) {
        return new ConnectedSystemDataReaderFactory(connectedSystemSourceDataReaderFactories);
    }

}
