// Stand-in for the platform: whether an export strips customizable values out of the design object.
package com.torneno.ix.data;

public enum StripDesignObjectForExport {
  YES,
  NO
}
