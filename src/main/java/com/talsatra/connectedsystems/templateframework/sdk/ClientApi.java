package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * An API a connected system offers to client code (for example a component in an interface),
 * run with the connected system's configuration.
 */
public interface ClientApi {

    /**
     * @param request          the connected system's configuration and the client's payload
     * @param executionContext metadata including user and locale info
     * @return the result handed back to the client
     */
    ClientApiResponse execute(ClientApiRequest request, ExecutionContext executionContext);
}
