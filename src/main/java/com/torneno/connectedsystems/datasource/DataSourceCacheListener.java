package com.torneno.connectedsystems.datasource;

import com.talsatra.logging.TalsatraLogger;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemEventListener;
import com.torneno.connectedsystems.events.ConnectedSystemEvent;
import com.torneno.rdbms.datasource.DataSourceCache;
import com.torneno.rdbms.datasource.DataSourceUpdateMessageSender;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;

/** Receives ConnectedSystemEvent(s). When an event concerns a DataSource connected system we want to clear it from our internal cache of DataSource(s) */
public class DataSourceCacheListener implements ConnectedSystemEventListener {
    /**
     * Any integration type starting with this exact, case-sensitive prefix counts as a DataSource.
     * ConnectedSystemIsDataSourceFunction tests the same literal, so the two must change together.
     */
    public static final String DATA_SOURCE_TYPE_PREFIX = "plugin.[DataSource].";
    private static final TalsatraLogger LOG = TalsatraLogger.getLogger(ConnectedSystemEventListener.class);

    private final DataSourceCache dataSourceCache;
    private final DataSourceUpdateMessageSender dataSourceUpdateMessageSender;

    public DataSourceCacheListener(DataSourceCache dataSourceCache) {
        this.dataSourceCache = dataSourceCache;
        this.dataSourceUpdateMessageSender = new DataSourceUpdateMessageSender();
    }

    /**
     * When an event concerns a DataSource connected system we want to clear the cached DataSource (locally and across all distributed instances)
     * under the connected system's uuid key. This is done by:
     *   1) Clearing the DataSourceCache for this uuid
     *   2) Clearing the data stores cached by TeneoDataStoreFactory for this uuid
     *   3) Sending a distributed message with this uuid to other nodes
     */
    @Override
    public void handle(final ConnectedSystemEvent event) {
        final ConnectedSystem cs = event.getConnectedSystem();
        if (isDataSourceConnectedSystem(cs)) {
            final String uuid = cs.getUuid();
            dataSourceCache.remove(uuid);
            TeneoDataStoreFactory.removeAllByDataSourceKey(uuid);
            // The local cache and data store entries are already cleared by now, so a failed send
            // is only logged. Local invalidation stands and the handler does not throw.
            try {
                dataSourceUpdateMessageSender.sendMessage(uuid);
            } catch (Exception e) {
                LOG.error(e, "Error trying to send distributed message");
            }
        }
    }

    private boolean isDataSourceConnectedSystem(ConnectedSystem cs) {
        String integrationType = cs.getIntegrationType();
        // A connected system with no integration type is never treated as a DataSource.
        return integrationType != null && integrationType.startsWith(DATA_SOURCE_TYPE_PREFIX);
    }
}
