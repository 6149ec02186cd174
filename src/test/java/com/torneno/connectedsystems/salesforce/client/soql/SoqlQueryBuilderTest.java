/*
 * Checks the SOQL text SoqlQueryBuilder builds for paging queries and id queries, both using a
 * filter whose value holds an apostrophe and an ampersand.
 */
package com.torneno.connectedsystems.salesforce.client.soql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.record.data.query.PagingCursor;

import java.util.List;

import org.junit.jupiter.api.Test;

class SoqlQueryBuilderTest {
  /**
   * The apostrophe must come out escaped with a backslash, and the ampersand must stay as it is,
   * in both queries.
   */
  private static final LogicalExpression<Filter<?>> ENERGY = new LogicalExpression<>(LogicalExpression.LogicalOperator.AND,
      List.of(new Filter<>("Industry", FilterOperator.EQUALS, "O'Brien & Energy")));

  @Test
  void pagingQueryStartsAfterTheLastSeenIdWithinTheFilter() {
    // The cursor adds Id > '001xx5' to the filter, sorts by Id ascending and limits the page to 5
    // rows, so the page continues after the last id seen.
    assertEquals("SELECT Id, Name FROM Account WHERE Industry = 'O\\'Brien & Energy' AND Id > '001xx5' ORDER BY Id ASC LIMIT 5",
        SoqlQueryBuilder.buildPagingQuery("Account", List.of("Id", "Name"), ENERGY,
            new PagingCursor.SingleFieldSort("Id", true), "001xx5", 5));
  }

  @Test
  void idQueryAddsTheIdsToTheFilter() {
    // The ids become an IN list joined to the filter with AND.
    assertEquals("SELECT Id FROM Account WHERE Industry = 'O\\'Brien & Energy' AND Id IN ('a','b')",
        SoqlQueryBuilder.buildIdQuery("Account", List.of("Id"), ENERGY, "Id", List.of("a", "b")));
  }
}
