/*
 * Bundles what a discovery pass found: template classes keyed by string, plus an optional plugin
 * key. Each key maps to one connected system template class, while the integration template and
 * client API maps are Multimaps and may hold several classes per key. It only stores and returns
 * the references it is given.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.google.common.collect.Multimap;

import java.util.Map;

public class DiscoveryResults {
    private Map<String, Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassMap;
    private Multimap<String, Class<? extends IntegrationTemplate>> integrationTemplateClassMap;
    private Multimap<String, Class<? extends ClientApi>> clientApiClassMap;
    private String pluginKey;

    public DiscoveryResults(
            Map<String, Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassMap,
            Multimap<String, Class<? extends IntegrationTemplate>> integrationTemplateClassMap,
            Multimap<String, Class<? extends ClientApi>> clientApiClassMap) {
        // Delegates to the four-argument constructor with a null plugin key, so getPluginKey
        // returns null for results built this way.
        this(connectedSystemTemplateClassMap, integrationTemplateClassMap, clientApiClassMap, null);
    }

    public DiscoveryResults(
            Map<String, Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassMap,
            Multimap<String, Class<? extends IntegrationTemplate>> integrationTemplateClassMap,
            Multimap<String, Class<? extends ClientApi>> clientApiClassMap,
            String pluginKey) {
        // The maps are kept by reference, not copied, so later changes the caller makes are
        // visible through the getters.
        this.connectedSystemTemplateClassMap = connectedSystemTemplateClassMap;
        this.integrationTemplateClassMap = integrationTemplateClassMap;
        this.clientApiClassMap = clientApiClassMap;
        this.pluginKey = pluginKey;
    }

    public Map<String, Class<? extends ConnectedSystemTemplate>> getConnectedSystemTemplateClassMap() {
        return connectedSystemTemplateClassMap;
    }

    public Multimap<String, Class<? extends IntegrationTemplate>> getIntegrationTemplateClassMap() {
        return integrationTemplateClassMap;
    }

    public Multimap<String, Class<? extends ClientApi>> getClientApiClassMap() {
        return clientApiClassMap;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
