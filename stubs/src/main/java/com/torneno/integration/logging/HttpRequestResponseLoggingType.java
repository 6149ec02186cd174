// Stand-in for the platform: how much of integration HTTP traffic is logged.
package com.torneno.integration.logging;

public enum HttpRequestResponseLoggingType {
  NONE, METADATA, FULL
}
