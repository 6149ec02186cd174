package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * A value in an integration's result that holds an RPA value as JSON; the framework turns it
 * into a platform value.
 */
public interface RpaValueType {

    /**
     * @return the RPA value as JSON
     */
    String getRpaValue();
}
