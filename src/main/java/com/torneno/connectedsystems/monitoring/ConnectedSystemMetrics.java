/*
 * Defines the CSV schema for the instance-wide connected system metrics log and turns a
 * ConnectedSystemStats snapshot into the matching row values. The enum's declaration order fixes
 * the column order and header labels. Layout passes those labels to CsvLayout with a numeric
 * timestamp format, and getStatsAsList reads the snapshot's counters in the same order. The
 * scheduler in this package logs the list returned here once per run.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public final class ConnectedSystemMetrics {

    private ConnectedSystemMetrics() {
    }

    /**
     * After TIMESTAMP there are 21 constants, and getStatsAsList returns exactly 21 values in the
     * same order, with no value for the timestamp column. Adding, removing or moving a constant
     * needs the matching change in getStatsAsList, or every later column shifts under the wrong
     * header.
     */
    public enum ConnectedSystemColumn {
        TIMESTAMP("Timestamp"),
        NUM_CONNECTED_SYSTEMS("Number of Connected Systems"),
        NUM_CUSTOM_LOGOS("Number of Connected Systems with Custom Logos"),
        NUM_OAUTH_CONNECTED_SYSTEMS("Number of Connected Systems with OAuth Authentication"),
        NUM_BASIC_CONNECTED_SYSTEMS("Number of Connected Systems with Basic Authentication"),
        NUM_AML_CONNECTED_SYSTEMS("Number of Amazon Machine Learning Connected Systems"),
        NUM_CONNECTED_SYSTEMS_WITH_BASE_URL("Number of Connected Systems with Base URL"),
        NUM_HTTP_CONNECTED_SYSTEMS("Number of HTTP Connected Systems"),
        NUM_OPEN_API_CONNECTED_SYSTEMS("Number of OpenAPI Connected Systems"),
        NUM_VERSIONS_CONNECTED_SYSTEMS("Number of Connected System Versions"),
        TOTAL_SIZE_CONNECTED_SYSTEMS("Total Size of Connected Systems (bytes)"),
        NUM_SDK_CONNECTED_SYSTEMS("Number of Connected Systems using the Integration SDK"),
        NUM_APACHE_KAFKA_CONNECTED_SYSTEMS("Number of Apache Kafka Connected Systems"),
        NUM_API_KEY_CONNECTED_SYSTEMS("Number of Connected Systems with Api Key Authentication"),
        NUM_CLIENT_CREDENTIALS_CONNECTED_SYSTEMS("Number of Connected Systems with Client Credentials Authentication"),
        NUM_GSA_CONNECTED_SYSTEMS_WITHOUT_DWD("Number of Connected Systems with GSA Authentication without Domain Wide Delegation"),
        NUM_GSA_CONNECTED_SYSTEMS_DWD("Number of Connected Systems with GSA Authentication and Domain Wide Delegation"),
        NUM_AWS_SIG_V4_CONNECTED_SYSTEMS("Number of Connected Systems with AWS Signature V4 Authentication"),
        NUM_OAUTH_SAML_CONNECTED_SYSTEMS("Number of Connected Systems with OAuth 2.0 SAML Bearer Assertion as Authorization"),
        NUM_OAUTH_SAML_CONNECTED_SYSTEMS_WITH_CUSTOM_HEADERS(
            "Number of Connected Systems that Use Custom HTTP Headers with the OAuth 2.0 SAML Bearer Assertion Flow"
        ),
        NUM_WEBSERVICE_DATASOURCE_SHORTCUT_CONNECTED_SYSTEMS(
            "Number of Web Service Connected Systems Displayed as a Shortcut in Record Type Creation Wizard"
        ),
        NUM_DATABASE_DATASOURCE_SHORTCUT_CONNECTED_SYSTEMS(
            "Number of Data Source Connected Systems Displayed as a Shortcut in Record Type Creation Wizard"
        );

        private String label;

        ConnectedSystemColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }

        /**
         * Builds a new list on each call in values() order, so the header order follows the enum
         * declaration.
         */
        public static List<String> getAllColumnNames() {
            ConnectedSystemColumn[] columns = ConnectedSystemColumn.values();
            List<String> columnNames = new ArrayList<>(columns.length);
            for (ConnectedSystemColumn column : columns) {
                columnNames.add(column.getColumnName());
            }
            return columnNames;
        }
    }

    /**
     * Has the same shape as the aggregated schema's Layout; only the column names differ.
     */
    public static class Layout extends CsvLayout {
        public Layout() {
            super(ConnectedSystemColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }

    /**
     * Converts Connected System stats into a list format
     *
     * @param connectedSystemStats
     * @return List<Object>
     */
    public static List<Object> getStatsAsList(ConnectedSystemStats connectedSystemStats) {
        // Value positions map one-to-one onto columns two to 22. For example, the tenth value,
        // getConnectedSystemsTotalSize, lands under the total size header, and the eighteenth, the
        // SBAF count, lands under the OAuth 2.0 SAML bearer assertion header. Guava's
        // ImmutableList.of rejects null elements, so any getter returning null makes this throw
        // NullPointerException instead of logging an empty cell.
        return ImmutableList.of(
                connectedSystemStats.getConnectedSystemsCount(),
                connectedSystemStats.getCustomLogoCount(),
                connectedSystemStats.getOAuthConnectedSystemsCount(),
                connectedSystemStats.getBasicAuthConnectedSystemsCount(),
                connectedSystemStats.getAmlConnectedSystemsCount(),
                connectedSystemStats.getBaseUrlConnectedSystemsCount(),
                connectedSystemStats.getHttpConnectedSystemsCount(),
                connectedSystemStats.getOpenApiConnectedSystemsCount(),
                connectedSystemStats.getConnectedSystemsNumberVersions(),
                connectedSystemStats.getConnectedSystemsTotalSize(),
                connectedSystemStats.getNumberOfSdkConnectedSystems(),
                connectedSystemStats.getNumberOfApacheKafkaConnectedSystems(),
                connectedSystemStats.getNumberOfConnectedSystemsWithApiKeyAuthentication(),
                connectedSystemStats.getNumberOfConnectedSystemsWithClientCredentialsAuthentication(),
                connectedSystemStats.getNumberOfConnectedSystemsWithGsaAuthenticationWithoutDomainWideDelegation(),
                connectedSystemStats.getNumberOfConnectedSystemsWithGsaAuthenticationWithDomainWideDelegation(),
                connectedSystemStats.getNumberOfConnectedSystemsWithAwsSigV4Authentication(),
                connectedSystemStats.getNumberOfConnectedSystemsWithSBAFAuthentication(),
                connectedSystemStats.getNumberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders(),
                connectedSystemStats.getNumberOfWebserviceDataSourceShortcutConnectedSystems(),
                connectedSystemStats.getNumberOfDatabaseDataSourceShortcutConnectedSystems()
        );
    }
}
