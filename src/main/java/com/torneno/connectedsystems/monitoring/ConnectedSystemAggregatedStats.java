/*
 * Collects one size and version-count entry per connected system, grouped by the template id
 * parsed from its integration type, and turns each group into one aggregated row. Callers feed
 * systems through add, which hands the entry to update to append into csMap. getRows then reduces
 * each group to a count, a version total and size statistics. csMap is a plain HashMap with no
 * locking around add or getRows.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds aggregated stats for Connected Systems on Talsatra instance
 */
public class ConnectedSystemAggregatedStats {

    /**
     * Keyed by TemplateId.getStringId(). Every list stored here holds at least one entry, because
     * update only creates a list together with its first element.
     */
    private Map<String, List<ConnectedSystemInstanceData>> csMap = new HashMap<>();

    public void add(ConnectedSystem connectedSystem, int csSize) {
        // Systems with no integration type are dropped, so they appear in no row.
        if (connectedSystem.getIntegrationType() == null) {
            return;
        }
        TemplateId templateId = TemplateId.parse(connectedSystem.getIntegrationType());
        String csKey = templateId.getStringId();
        // The stored count is one above getNumberOfVersions(), so a system reporting 2 adds 3 to
        // its template's version total.
        Long instanceNumberOfVersions = connectedSystem.getNumberOfVersions() + 1L;
        update(csKey, new ConnectedSystemInstanceData(csSize, instanceNumberOfVersions));
    }

    private void update(String csKey, ConnectedSystemInstanceData connectedSystemInstanceData) {
        if (csMap.containsKey(csKey)) {
            List<ConnectedSystemInstanceData> connectedSystemInstanceDataList= csMap.get(csKey);
            connectedSystemInstanceDataList.add(connectedSystemInstanceData);
            }
         else {
            ArrayList<ConnectedSystemInstanceData> connectedSystemInstanceDataList  = new ArrayList<>();
            connectedSystemInstanceDataList.add(connectedSystemInstanceData);
            csMap.put(csKey, connectedSystemInstanceDataList);
        }
    }

    /**
     * Emits one row per template in HashMap iteration order, which is unspecified. The values
     * follow columns two to eight of ConnectedSystemAggregateColumn and carry no timestamp.
     */
    public List<List<Object>> getRows() {
        return csMap.entrySet()
            .stream()
            .map(entry -> {
                List<ConnectedSystemInstanceData> connectedSystemInstanceDataList = entry.getValue();
                List<Object> newArrayList = Lists.newArrayList(
                    entry.getKey(),
                    connectedSystemInstanceDataList.size(),
                    getTotalNumberOfVersions(connectedSystemInstanceDataList),
                    getAverageSize(connectedSystemInstanceDataList),
                    getMinSize(connectedSystemInstanceDataList),
                    getMaxSize(connectedSystemInstanceDataList),
                    getTotalSize(connectedSystemInstanceDataList)
                );
                return newArrayList;
            }).collect(Collectors.toList());
    }

    /**
     * The NaN fallback cannot be reached through getRows, because no stored list is empty. For
     * example, sizes 100 and 300 give an average of 200, a minimum of 100, a maximum of 300 and a
     * total of 400, all as doubles.
     */
    private double getAverageSize(List<ConnectedSystemInstanceData> connectedSystemInstanceDataList) {
        return connectedSystemInstanceDataList.stream().mapToDouble(ConnectedSystemInstanceData::getLatestSize).average().orElse(Double.NaN);
    }

    private double getMaxSize(List<ConnectedSystemInstanceData> connectedSystemInstanceDataList) {
        return connectedSystemInstanceDataList.stream().mapToDouble(ConnectedSystemInstanceData::getLatestSize).max().orElse(Double.NaN);
    }

    private double getMinSize(List<ConnectedSystemInstanceData> connectedSystemInstanceDataList) {
        return connectedSystemInstanceDataList.stream().mapToDouble(ConnectedSystemInstanceData::getLatestSize).min().orElse(Double.NaN);
    }

    private double getTotalSize(List<ConnectedSystemInstanceData> connectedSystemInstanceDataList) {
        return connectedSystemInstanceDataList.stream().mapToDouble(ConnectedSystemInstanceData::getLatestSize).sum();
    }
    private Long getTotalNumberOfVersions(List<ConnectedSystemInstanceData> connectedSystemInstanceData) {
        return connectedSystemInstanceData.stream().mapToLong(ConnectedSystemInstanceData::getNumberOfVersions).sum();
    }

    private static class ConnectedSystemInstanceData {
        private int latestSize;
        private Long numberOfVersions;

        ConnectedSystemInstanceData(int latestSize, Long numberOfVersions) {
            this.latestSize = latestSize;
            this.numberOfVersions = numberOfVersions;
        }
        /**
         * Returns the int size widened to long, which the mapToDouble method references then widen
         * again to double.
         */
        long getLatestSize() {
            return latestSize;
        }
        Long getNumberOfVersions() {
            return numberOfVersions;
        }
    }
}
