/*
 * Plugs connected system modules into the plugin framework. init keeps the module's XML element.
 * enabled and disabled first run the base class logic and then pass this descriptor to the
 * discovery strategy, which can read the element back through getModuleManifest. init must run
 * before enabled, because enabled reads the key attribute from the stored element.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemTemplateModule;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ConnectedSystemModuleDescriptor extends AbstractModuleDescriptor<ConnectedSystemTemplateModule>
{
    private final static Logger LOG = Logger.getLogger(ConnectedSystemModuleDescriptor.class);

    /**
     * Set by init; getModuleManifest hands out copies of it.
     */
    private Element element;
    private OsgiMultiAuthDiscoveryStrategy discoveryStrategy;

    public ConnectedSystemModuleDescriptor(ModuleFactory moduleFactory, OsgiMultiAuthDiscoveryStrategy discoveryStrategy)
    {
        super(moduleFactory);
        this.discoveryStrategy = discoveryStrategy;
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException
    {
        super.init(plugin, element);
        this.element = element;
    }

    @Override
    public ConnectedSystemTemplateModule getModule()
    {
        // Each call builds a new module with an empty list; nothing is cached.
        return new ConnectedSystemTemplateModule(new ArrayList<>());
    }

    @Override
    public void enabled()
    {
        super.enabled();
        discoveryStrategy.onModuleEnabled(this);
        // Runs after the strategy has been notified, so the success line is logged only if
        // onModuleEnabled returned without throwing.
        String key = element.attribute("key").getValue();
        LOG.info(String.format("Successfully installed module: %s", key));
    }

    @Override
    public void disabled()
    {
        super.disabled();
        discoveryStrategy.onModuleDisabled(this);
    }

    public Class<ConnectedSystemTemplateModule> getModuleClass()
    {
        return ConnectedSystemTemplateModule.class;
    }

    public Element getModuleManifest()
    {
        // A deep copy, so callers such as the parser can run XPath over it or change it without
        // touching the stored element.
        return element.createCopy();
    }

}
