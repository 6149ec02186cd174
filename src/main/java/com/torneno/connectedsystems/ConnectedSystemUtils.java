package com.torneno.connectedsystems;

import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceListener;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.content.ContentConstants;

/**
 * Helpers over connected systems: the data-source test and finding a connected system from an
 * expression argument (its uuid as text, or its id).
 */
public class ConnectedSystemUtils {
  private final ConnectedSystemService connectedSystemService;

  public ConnectedSystemUtils(ConnectedSystemService connectedSystemService) {
    this.connectedSystemService = connectedSystemService;
  }

  /** Whether the connected system is a data source: its integration type starts with "plugin.[DataSource].". */
  public static boolean isDataSource(ConnectedSystem connectedSystem) {
    String integrationType = connectedSystem == null ? null : connectedSystem.getIntegrationType();
    return integrationType != null && integrationType.startsWith(ConnectedSystemDataSourceListener.DATA_SOURCE_TYPE_PREFIX);
  }

  /** The current version of the connected system the identifier names: a uuid (text) or an id (number). */
  public ConnectedSystem getConnectedSystem(Value identifier) {
    Object id = Devariant.devariant(identifier).getValue();
    if (id instanceof Number) {
      return connectedSystemService.getVersion(((Number) id).longValue(), ContentConstants.VERSION_CURRENT);
    }
    return connectedSystemService.getVersion(String.valueOf(id), ContentConstants.VERSION_CURRENT);
  }
}
