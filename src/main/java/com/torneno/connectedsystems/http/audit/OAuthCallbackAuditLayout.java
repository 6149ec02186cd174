/*
 * Defines the CSV layout for OAuth callback audit rows. A private enum lists nine column labels in
 * declaration order, and Layout hands those labels to CsvLayout with numeric timestamps.
 */
package com.torneno.connectedsystems.http.audit;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class OAuthCallbackAuditLayout {

  private OAuthCallbackAuditLayout() {

  }

  private enum OAuthCallbackAuditColumn {
    TIMESTAMP("Timestamp"),
    USER("User"),
    CS_UUID("Connected System UUID"),
    CS_NAME("Connected System Name"),
    SUCCESS("Success"),
    SCOPE("Scope"),
    TOKEN_EXPIRATION("Token Expiration"),
    IS_TEST("Is Test"),
    HAS_REFRESH_TOKEN("Has Refresh Token");

    private String label;

    OAuthCallbackAuditColumn(String label) {
      this.label = label;
    }

    public String getColumnName() {
      return label;
    }

    /**
     * The order follows enum declaration order. The eight columns after Timestamp match the order
     * of OAuthCallbackAuditLogEvent.getElements, so the two must be reordered together.
     */
    public static List<String> getAllColumnNames() {
      return Arrays.stream(OAuthCallbackAuditColumn.values())
          .map(OAuthCallbackAuditColumn::getColumnName)
          .collect(Collectors.toList());
    }
  }

  public static class Layout extends CsvLayout {

    public Layout() {
      super(OAuthCallbackAuditColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }
  }
}
