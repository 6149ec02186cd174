// Stand-in for the platform: a running count, sum, minimum and maximum of recorded values.
package com.torneno.common.monitoring;

import java.util.Objects;

public class Metric {
  private long count;
  private long sum;
  private long min;
  private long max;

  public synchronized void record(long value) {
    min = count == 0 ? value : Math.min(min, value);
    max = count == 0 ? value : Math.max(max, value);
    sum += value;
    count++;
  }

  public synchronized void reset() {
    count = 0;
    sum = 0;
    min = 0;
    max = 0;
  }

  public synchronized long getCount() {
    return count;
  }

  public synchronized long getMean() {
    return count == 0 ? 0 : sum / count;
  }

  public synchronized long getMin() {
    return min;
  }

  public synchronized long getMax() {
    return max;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Metric)) {
      return false;
    }
    Metric other = (Metric) o;
    return count == other.count && sum == other.sum && min == other.min && max == other.max;
  }

  @Override
  public int hashCode() {
    return Objects.hash(count, sum, min, max);
  }
}
