// Stand-in for the platform: the host's query model.
package com.torneno.common.query;

/**
 * A query condition: a single filter or a logical expression over conditions.
 */
public interface Criteria {
}
