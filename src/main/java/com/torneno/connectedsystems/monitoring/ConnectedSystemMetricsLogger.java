/*
 * Builds a ConnectedSystemStats snapshot by paging through the current-version connected system
 * objects as administrator and loading each one through ConnectedSystemService. Results are
 * fetched 100 at a time from an object selection filtered by type and by current version. Each
 * result's UUID is looked up and the system is passed to the stats builder, and the built stats go
 * back to the log scheduler.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.query.Filter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.TalsatraObjectSelectionResult;
import com.torneno.object.TalsatraObjectSelectionSelectorImpl;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.system.LabelValue;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class to calculate the Connected Systems stats to be logged
 */
public class ConnectedSystemMetricsLogger {

    private static final Logger LOG = Logger.getLogger(ConnectedSystemMetricsLogger.class);
    /**
     * Restricts the selection to objects whose version number equals
     * ContentConstants.VERSION_CURRENT.
     */
    public static final Filter LATEST_VERSION_FILTER = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.VERSION_NUMBER.getParameterName(), new TypedValue(TalsatraTypeLong.INTEGER, ContentConstants.VERSION_CURRENT));

    private final ConnectedSystemService connectedSystemService;

    public ConnectedSystemMetricsLogger(ConnectedSystemService connectedSystemService) {
        this.connectedSystemService = connectedSystemService;
    }

    /**
     * Retrieves Connected Systems on Talsatra instance and calculates stats
     *
     * @return {@link ConnectedSystemStats}
     */
    public ConnectedSystemStats getConnectedSystemStats() {

        // The selector record pairs the type property with the connected system type, so
        // select.get(0) targets connected system objects only.
        com.torneno.core.data.Record selectRecord = new com.torneno.core.data.Record(Type.getType(LabelValue.QNAME), new Object[]{ObjectPropertyName.TYPE.getParameterName(), new Variant[]{new Variant(Type.TYPE.valueOf(Type.CONNECTED_SYSTEM))}});
        List<Select> select = Select.getSelector(new FieldAddressable[]{selectRecord});
        int currentStartIndex = 0;
        TalsatraScriptContext scriptContext = TalsatraScriptContextBuilder
                .init()
                .serviceContext(ServiceContextFactory.getAdministratorServiceContext())
                .build();
        TalsatraObjectSelectionSelectorImpl talsatraObjectSelectionSelector = new TalsatraObjectSelectionSelectorImpl(LATEST_VERSION_FILTER, new SelectContext(scriptContext), select.get(0));
        ConnectedSystemStats.ConnectedSystemStatsBuilder connectedSystemStatsBuilder = ConnectedSystemStats.ConnectedSystemStatsBuilder.builder();
        int numResultsInPage;
        // Keeps fetching while a page comes back full. With 250 systems, start indexes 0, 100 and
        // 200 return 100, 100 and 50 results, and the loop stops. With exactly 200 systems, a
        // third request at 200 returns 0 and ends the loop.
        do {
            TalsatraObjectSelectionResult result = talsatraObjectSelectionSelector.getSelectionResult(
                    new PagingInfo(currentStartIndex, 100),
                    ObjectPropertyName.UUID,
                    ObjectPropertyName.VERSION_NUMBER);
            numResultsInPage = result.getResultPage().getNumResults();
            for (Object dictObj : result.getResultPage().getResults()) {
                Dictionary dict = (Dictionary) dictObj;
                String uuid = (String) dict.getAtKey(ObjectPropertyName.UUID.getParameterName());
                // A RuntimeException while loading one system is logged with its UUID, and that
                // system is left out, so one bad record neither stops the scan nor drops the
                // others.
                try {
                    ConnectedSystem connectedSystem = connectedSystemService.getVersion(uuid, ContentConstants.VERSION_CURRENT);
                    connectedSystemStatsBuilder.addConnectedSystem(connectedSystem);
                } catch (RuntimeException e) {
                    LOG.warn("Unable to read connected system " + uuid);
                }
            }
            // The step must equal the page size passed to PagingInfo, or pages overlap or skip
            // results.
            currentStartIndex += 100;
        } while (numResultsInPage == 100);

        return connectedSystemStatsBuilder.build();
    }
}
