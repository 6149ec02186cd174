// Stand-in for the platform: where a data source is defined.
package com.torneno.rdbms.datasource;

public enum DataSourceType {
  CONNECTED_SYSTEM
}
