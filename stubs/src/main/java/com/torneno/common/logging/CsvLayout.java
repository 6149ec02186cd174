// Stand-in for the platform: a CSV log layout whose events carry a list of values, one per column
// after the timestamp; values are quoted as CSV needs.
package com.torneno.common.logging;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVFormat;

public class CsvLayout extends CsvHeaderLayout {

  public CsvLayout(List<String> columnNames, TimestampFormat timestampFormat) {
    super(columnNames, timestampFormat);
  }

  @Override
  protected String formatMessage(Object message) {
    if (message instanceof List) {
      return toCsvRow((List<?>) message);
    }
    if (message instanceof Object[]) {
      return toCsvRow(Arrays.asList((Object[]) message));
    }
    return toCsvRow(List.of(String.valueOf(message)));
  }

  static String toCsvRow(List<?> values) {
    return CSVFormat.DEFAULT.format(values.stream().map(v -> v == null ? "" : v).toArray());
  }
}
