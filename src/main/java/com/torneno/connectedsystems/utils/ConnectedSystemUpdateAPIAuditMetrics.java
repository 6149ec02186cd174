/*
 * Defines the columns of the update API's CSV audit file and a CSV layout built from them. Column
 * order is the enum's declaration order: getAllColumnNames walks values() and collects each
 * display name, and Layout hands that list to CsvLayout with a numeric timestamp format.
 * Reordering or adding constants therefore changes the CSV header.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the columns used for the Connected System Update API CSV audit file
 */
public final class ConnectedSystemUpdateAPIAuditMetrics {

    private ConnectedSystemUpdateAPIAuditMetrics() {
    }

    public enum ConnectedSystemUpdateAPIAuditColumn {
        TIMESTAMP("Timestamp"),
        CONN_SYS_UUID("CS UUID"),
        CONN_SYS_NAME("CS Name"),
        ACTOR("Actor"),
        ACTOR_UUID("Actor UUID"),
        EVENT_TYPE("Event"),
        ACTOR_IP("Actor IP Address"),
        EVENT_STATUS("Event Status");

        private final String columnName;

        ConnectedSystemUpdateAPIAuditColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * Builds a new list on each call, sized to the eight columns. For example, the first entry
         * is "Timestamp" and the last is "Event Status".
         */
        public static List<String> getAllColumnNames() {
            final ConnectedSystemUpdateAPIAuditColumn[] columns = values();
            List<String> columnNames = new ArrayList<>(columns.length);
            for (final ConnectedSystemUpdateAPIAuditColumn column : columns) {
                columnNames.add(column.getColumnName());
            }
            return columnNames;
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            super(ConnectedSystemUpdateAPIAuditColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }
}
