package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

/**
 * Start and end of a timed span, in epoch milliseconds.
 */
public class Timing {

  private final long startTime;
  private final long endTime;

  public Timing(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getTimeInMs() {
    return endTime - startTime;
  }
}
