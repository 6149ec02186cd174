/*
 * Bundles the input of a ClientApi call: the connected system's configuration plus the payload the
 * client sent. Both values are stored and returned exactly as given, without copying, so a caller
 * that changes the payload map afterwards also changes what the API sees.
 */
package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;

import java.util.Map;

/**
 * The input of a {@link ClientApi} call.
 */
public final class ClientApiRequest {

    private final ConfigurationDescriptor connectedSystemConfigDescriptor;
    private final Map<String, Object> payload;

    public ClientApiRequest(ConfigurationDescriptor connectedSystemConfigDescriptor, Map<String, Object> payload) {
        this.connectedSystemConfigDescriptor = connectedSystemConfigDescriptor;
        this.payload = payload;
    }

    public ConfigurationDescriptor getConnectedSystemConfigDescriptor() {
        return connectedSystemConfigDescriptor;
    }

    /**
     * @return the data the client sent
     */
    public Map<String, Object> getPayload() {
        return payload;
    }
}
