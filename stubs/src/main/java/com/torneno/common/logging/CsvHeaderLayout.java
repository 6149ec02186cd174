// Stand-in for the platform: a log4j layout for CSV log files. Each file starts with a header row of
// the column names; each event is a row of the timestamp and the event's message.
package com.torneno.common.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class CsvHeaderLayout extends Layout {

  public enum TimestampFormat {
    NUMERIC_TIMESTAMP,
    DATE_TIMESTAMP
  }

  private final List<String> columnNames;
  private final TimestampFormat timestampFormat;

  public CsvHeaderLayout(List<String> columnNames, TimestampFormat timestampFormat) {
    this.columnNames = columnNames;
    this.timestampFormat = timestampFormat;
  }

  @Override
  public String getHeader() {
    return CsvLayout.toCsvRow(columnNames) + LINE_SEP;
  }

  @Override
  public String format(LoggingEvent event) {
    return timestamp(event.getTimeStamp()) + "," + formatMessage(event.getMessage()) + LINE_SEP;
  }

  /** The message part of a row: here the message's text as it is. */
  protected String formatMessage(Object message) {
    return String.valueOf(message);
  }

  private String timestamp(long millis) {
    return timestampFormat == TimestampFormat.NUMERIC_TIMESTAMP
        ? String.valueOf(millis)
        : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
  }

  @Override
  public boolean ignoresThrowable() {
    return true;
  }

  @Override
  public void activateOptions() {
  }
}
