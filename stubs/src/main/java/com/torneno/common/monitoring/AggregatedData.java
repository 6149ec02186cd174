// Stand-in for the platform: the aggregate a monitoring collector keeps per key, with its columns
// and the CSV layouts of its trace, summary and details logs.
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class AggregatedData<L extends LoggingData> {

  public abstract void recordData(L loggingData);

  public abstract List<Object> getTraceLine(L loggingData);

  /** A column of the logs: its name and the logs it appears in. */
  public interface AggregatedColumn {
    String getColumnName();

    boolean isShownInTrace();

    boolean isShownInSummary();

    boolean isShownInDetails();
  }

  /** Which of the three logs a layout writes. */
  public enum MonitoringLevel {
    TRACE(AggregatedColumn::isShownInTrace),
    SUMMARY(AggregatedColumn::isShownInSummary),
    DETAILS(AggregatedColumn::isShownInDetails);

    private final Predicate<AggregatedColumn> shown;

    MonitoringLevel(Predicate<AggregatedColumn> shown) {
      this.shown = shown;
    }

    public boolean isShown(AggregatedColumn column) {
      return shown.test(column);
    }
  }

  /** A CSV layout whose header holds the columns shown at the given level. */
  public abstract static class AbstractLogLayout extends CsvLayout {
    protected AbstractLogLayout(AggregatedColumn[] columns, MonitoringLevel level) {
      super(Arrays.stream(columns).filter(level::isShown).map(AggregatedColumn::getColumnName).collect(Collectors.toList()),
          CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }
  }
}
