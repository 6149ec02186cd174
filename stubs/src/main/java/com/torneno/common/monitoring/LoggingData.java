// Stand-in for the platform: one logged event of a monitoring collector, with its total time.
package com.torneno.common.monitoring;

public class LoggingData {
  private long totalTime;

  public LoggingData() {
  }

  public LoggingData(long totalTime) {
    this.totalTime = totalTime;
  }

  public long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }
}
