/*
 * Reacts to connected system events by invalidating the cached data source for the event's
 * connected system, keyed by its UUID. The event kind is not inspected. Only connected systems
 * whose integration type starts with the data-source plugin prefix are invalidated.
 */
package com.torneno.connectedsystems.datasource;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemEventListener;
import com.torneno.connectedsystems.events.ConnectedSystemEvent;
import com.torneno.rdbms.datasource.DataSourceInvalidator;

public class ConnectedSystemDataSourceListener implements ConnectedSystemEventListener {

	public static final String DATA_SOURCE_TYPE_PREFIX = "plugin.[DataSource].";
	private final DataSourceInvalidator dataSourceInvalidator;

	public ConnectedSystemDataSourceListener(DataSourceInvalidator dataSourceInvalidator) {
		this.dataSourceInvalidator = dataSourceInvalidator;
	}

	@Override
	public void handle(ConnectedSystemEvent event) {
		ConnectedSystem cs = event.getConnectedSystem();
		if (isDataSourceConnectedSystem(cs)) {
			String uuid = cs.getUuid();
			dataSourceInvalidator.invalidateDataSource(uuid);
		}
	}

	private boolean isDataSourceConnectedSystem(ConnectedSystem cs) {
		String integrationType = cs.getIntegrationType();

		// A null integration type counts as not a data source, so no invalidation happens.
		return integrationType != null && integrationType.startsWith(DATA_SOURCE_TYPE_PREFIX);
	}
}
