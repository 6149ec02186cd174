// Stand-in for the platform: the record replication service's beans that a connected system's
// record source uses (source table URNs, the source filter, the proxy HTTP client for Salesforce,
// the records product metrics), and two of 003's beans that the Salesforce record sync needs: the
// connected-system lookup by uuid (the adapter over the internal connected-system service) and the
// encryption of the template framework's encrypted values (003's ConnectedSystemsSpringConfig
// declares both under the same names).
package com.torneno.suite.host;

import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.connectedsystems.templateframework.functions.EncryptionStringService;
import com.torneno.connectedsystems.utils.ConnectedSystemServiceAdapter;
import com.torneno.connectedsystems.utils.EncryptionStringServiceAdapter;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;
import com.torneno.record.salesforce.SalesforceProxyHttpClientBuilder;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ConnectedSystemServiceSpringConfig.class, EncryptionSpringConfig.class})
public class RecordSourcesConfig {
  @Bean
  public SourceTableUrnParser sourceTableUrnParser() {
    return new SourceTableUrnParser();
  }

  @Bean
  public SourceTableUrnGenerator sourceTableUrnGenerator() {
    return new SourceTableUrnGenerator();
  }

  @Bean
  public SyncFilterExpressionEvaluator syncFilterExpressionEvaluator() {
    return new SyncFilterExpressionEvaluator();
  }

  @Bean
  public SalesforceProxyHttpClientBuilder salesforceProxyHttpClientBuilder() {
    return new SalesforceProxyHttpClientBuilder();
  }

  @Bean
  public RecordsProductMetricsAggregatedDataCollector recordsProductMetricsAggregatedDataCollector() {
    return new RecordsProductMetricsAggregatedDataCollector();
  }

  @Bean
  public ConnectedSystemServiceAdapter connectedSystemServiceAdapter(ConnectedSystemService connectedSystemService,
      ConnectedSystemDataMapper connectedSystemDataMapper) {
    return new ConnectedSystemServiceAdapter(connectedSystemService, connectedSystemDataMapper);
  }

  @Bean
  public EncryptionStringService encryptionStringService(InternalEncryptionService internalEncryptionService) {
    return new EncryptionStringServiceAdapter(internalEncryptionService);
  }
}
