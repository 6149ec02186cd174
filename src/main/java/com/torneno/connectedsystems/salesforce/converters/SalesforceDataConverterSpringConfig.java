/*
 * Registers three converters as Spring beans. The batch converter's factory method takes the
 * Java-type converter bean as a parameter, so both use the same instance from the context.
 */
package com.torneno.connectedsystems.salesforce.converters;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SalesforceDataConverterSpringConfig {

    @Bean
    public SalesforceDataTypeToTalsatraTypeConverter salesforceDataTypeConverter() {
        return new SalesforceDataTypeToTalsatraTypeConverter();
    }

    @Bean
    public SalesforceDataTypeToJavaConverter salesforceDataTypeToJavaConverter() {
        return new SalesforceDataTypeToJavaConverter();
    }

    @Bean
    public SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter(SalesforceDataTypeToJavaConverter salesforceDataTypeToJavaConverter) {
        return new SoqlQueryResponseToBatchConverter(salesforceDataTypeToJavaConverter);
    }

}
