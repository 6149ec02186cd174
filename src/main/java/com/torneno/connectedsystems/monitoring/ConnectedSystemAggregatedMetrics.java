/*
 * Defines the CSV schema for aggregated connected system metrics, one row per template. The enum
 * fixes both the column order and the header labels. Layout passes those labels, in declaration
 * order, to CsvLayout with a numeric timestamp format.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds data schema for aggregated connected system metrics
 */
public final class ConnectedSystemAggregatedMetrics {

    private ConnectedSystemAggregatedMetrics() {
    }

    /**
     * Declaration order is the column order. After TIMESTAMP, the constants line up by position
     * with the values ConnectedSystemAggregatedStats.getRows puts in each row, so reordering one
     * side without the other puts values under the wrong headers.
     */
    public enum ConnectedSystemAggregateColumn {
        TIMESTAMP("Timestamp"),
        CONNECTED_SYSTEM_TEMPLATE_ID("Connected System Template ID"),
        TOTAL_INSTANCES("Connected System Count"),
        TOTAL_VERSIONS("Total Count"),
        AVERAGE_SIZE("Average Size (bytes)"),
        MINIMUM_SIZE("Minimum Size (bytes)"),
        MAXIMUM_SIZE("Maximum Size (bytes)"),
        TOTAL_SIZE_CONNECTED_SYSTEMS("Total Size (bytes)");

        private String label;

        ConnectedSystemAggregateColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }

        /**
         * Returns a new list on each call, in values() order.
         */
        public static List<String> getAllColumnNames() {
            ConnectedSystemAggregateColumn[] columns = ConnectedSystemAggregateColumn.values();
            List<String> columnNames = new ArrayList<>(columns.length);
            for (ConnectedSystemAggregateColumn column : columns) {
                columnNames.add(column.getColumnName());
            }
            return columnNames;
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            super(ConnectedSystemAggregateColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }
}
