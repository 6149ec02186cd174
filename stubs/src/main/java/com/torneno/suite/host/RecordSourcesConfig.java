// Stand-in for the platform: the record replication service's beans that a connected system's
// record source uses (source table URNs, the source filter, the proxy HTTP client for Salesforce,
// the records product metrics).
package com.torneno.suite.host;

import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;
import com.torneno.record.salesforce.SalesforceProxyHttpClientBuilder;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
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

}
