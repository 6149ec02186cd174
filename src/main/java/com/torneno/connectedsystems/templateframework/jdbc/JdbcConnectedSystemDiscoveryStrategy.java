package com.torneno.connectedsystems.templateframework.jdbc;

import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;

/**
 * DiscoveryStrategy for JdbcConnectedSystem instances
 */
public interface JdbcConnectedSystemDiscoveryStrategy extends DynamicDiscoveryStrategy {

    /**
     * Enables a connected system template for given driver key.
     *
     * @param driverKey key for which connected system should be created
     * @param logoInfo logo shown for the connected system
     */
    void registerJdbcConnectedSystemForDriver(String driverKey, CstLogoInfo logoInfo);


    /**
     * Disables the connected system template for given driver key.
     *
     * @param driverKey key for which connected system should be disabled
     */
    void unregisterJdbcConnectedSystemForDriver(String driverKey);
}
