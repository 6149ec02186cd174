// Stand-in for the platform: what outside resource a function's time is spent on.
package com.torneno.core.expr.fn;

public enum ResourceBoundCategory {
  NONE, CONNECTOR, WEBSERVICE
}
