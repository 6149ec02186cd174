// Stand-in for the platform: the kinds of design objects that import customization files address.
package com.torneno.ix;

public enum Type {
  CONNECTED_SYSTEM,
  OUTBOUND_INTEGRATION
}
