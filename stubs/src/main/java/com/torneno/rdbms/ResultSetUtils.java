// Stand-in for the platform: the host's relational database access.
package com.torneno.rdbms;

import com.torneno.core.data.ImmutableDictionary;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a result set into dictionaries keyed by column label. Text, numbers, booleans, dates and
 * times are kept; binary and structured columns are refused.
 */
public final class ResultSetUtils {
    static final String UNSUPPORTED_COLUMN_TYPE_KEY = "unsupportedColumnType";

    private ResultSetUtils() {
    }

    /**
     * Reads at most rowLimit rows; the result is truncated when a further row exists.
     */
    public static ProcessedResultSet processResultSet(ResultSet resultSet, int rowLimit)
        throws SQLException, ResultSetProcessingException, IOException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        List<ImmutableDictionary> rows = new ArrayList<>();
        boolean truncated = false;
        while (resultSet.next()) {
            if (rows.size() >= rowLimit) {
                truncated = true;
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (int column = 1; column <= columnCount; column++) {
                row.put(metaData.getColumnLabel(column), readColumn(resultSet, metaData, column));
            }
            rows.add(ImmutableDictionary.of(row));
        }
        return new ProcessedResultSet(rows, truncated);
    }

    private static Object readColumn(ResultSet resultSet, ResultSetMetaData metaData, int column)
        throws SQLException, ResultSetProcessingException, IOException {
        switch (metaData.getColumnType(column)) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.REF:
            case Types.JAVA_OBJECT:
                throw new ResultSetProcessingException(UNSUPPORTED_COLUMN_TYPE_KEY,
                    metaData.getColumnLabel(column), metaData.getColumnTypeName(column));
            case Types.CLOB:
            case Types.NCLOB:
                Clob clob = resultSet.getClob(column);
                if (clob == null) {
                    return null;
                }
                StringBuilder text = new StringBuilder();
                try (Reader reader = clob.getCharacterStream()) {
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, read);
                    }
                }
                return text.toString();
            default:
                return resultSet.getObject(column);
        }
    }
}
