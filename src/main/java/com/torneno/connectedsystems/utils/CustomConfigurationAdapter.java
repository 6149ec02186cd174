/*
 * Supplies the suite's address to connected systems; getServerAndPort returns the suite
 * configuration's scheme plus authority, so the value includes the scheme and not only host and
 * port.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.contracts.CustomConfiguration;
import com.torneno.suite.SuiteConfiguration;

public class CustomConfigurationAdapter implements CustomConfiguration
{
    private final SuiteConfiguration suiteConfiguration;

    public CustomConfigurationAdapter(SuiteConfiguration suiteConfiguration)
    {
        this.suiteConfiguration = suiteConfiguration;
    }

    public String getServerAndPort()
    {
        return suiteConfiguration.getSchemeAndAuthority();
    }
}
