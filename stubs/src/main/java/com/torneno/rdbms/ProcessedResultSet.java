// Stand-in for the platform: the host's relational database access.
package com.torneno.rdbms;

import com.torneno.core.data.ImmutableDictionary;

import java.util.List;

/**
 * The rows read from a result set, one dictionary per row, and whether rows were left unread.
 */
public final class ProcessedResultSet {
    private final List<ImmutableDictionary> rows;
    private final boolean truncated;

    public ProcessedResultSet(List<ImmutableDictionary> rows, boolean truncated) {
        this.rows = rows;
        this.truncated = truncated;
    }

    public List<ImmutableDictionary> getValue() {
        return rows;
    }

    public boolean isTruncated() {
        return truncated;
    }
}
