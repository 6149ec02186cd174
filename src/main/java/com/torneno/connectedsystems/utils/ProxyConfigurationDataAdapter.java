/*
 * Presents the suite proxy settings through the template SDK's proxy interface by delegating each
 * getter to the wrapped configuration. Excluded hosts are parsed again from the configuration's
 * stored value on every call, so no parsed list is cached.
 */
package com.torneno.connectedsystems.utils;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.torneno.suite.cfg.ProxyConfiguration;

public class ProxyConfigurationDataAdapter implements ProxyConfigurationData
{
    private ProxyConfiguration proxyConfiguration;

    public ProxyConfigurationDataAdapter(ProxyConfiguration proxyConfiguration)
    {
        this.proxyConfiguration = proxyConfiguration;
    }

    @Override
    public boolean isEnabled()
    {
        return proxyConfiguration.isEnabled();
    }

    @Override
    public String getHost()
    {
        return proxyConfiguration.getHost();
    }

    @Override
    public int getPort()
    {
        return proxyConfiguration.getPort();
    }

    @Override
    public boolean isAuthRequired()
    {
        return proxyConfiguration.isAuthRequired();
    }

    @Override
    public String getUsername()
    {
        return proxyConfiguration.getUsername();
    }

    @Override
    public String getPassword()
    {
        return proxyConfiguration.getPassword();
    }

    @Override
    public String[] getExcludedHosts()
    {
        // A new ExcludedHostsUtil is built for this call from the configuration's current
        // excluded-hosts value.
        ProxyConfiguration.ExcludedHostsUtil excludedHostsUtil = new ProxyConfiguration.ExcludedHostsUtil(proxyConfiguration.getExcludedHosts());
        return excludedHostsUtil.getHosts();
    }

    @Override
    public boolean isExcludedHost(String url)
    {
        // Matching uses the same kind of parsed host list as getExcludedHosts, built afresh for
        // this call.
        ProxyConfiguration.ExcludedHostsUtil excludedHostsUtil = new ProxyConfiguration.ExcludedHostsUtil(proxyConfiguration.getExcludedHosts());
        return excludedHostsUtil.isMatch(url);
    }
}
