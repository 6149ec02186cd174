// Stand-in for the platform: whether an export writes sensitive values to the customization file.
package com.torneno.ix.data;

public enum IncludeSensitiveDataInIcf {
  YES,
  NO
}
