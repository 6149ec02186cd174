/*
 * Wraps the map a ClientApi call hands back to its client; the map is kept and returned as given.
 */
package com.talsatra.connectedsystems.templateframework.sdk;

import java.util.Map;

/**
 * The result of a {@link ClientApi} call.
 */
public final class ClientApiResponse {

    private final Map<String, Object> result;

    public ClientApiResponse(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> getResult() {
        return result;
    }
}
