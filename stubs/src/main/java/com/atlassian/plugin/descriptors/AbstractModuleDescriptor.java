// Stand-in for the platform: the host's plug-in framework.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

/**
 * Base of a module descriptor: reads the module's key and name from its element and keeps the
 * plug-in it belongs to.
 */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    protected Plugin plugin;
    private String key;
    private String name;

    protected AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        if (element.attributeValue("key") == null) {
            throw new PluginParseException("A module of plugin " + plugin.getKey() + " has no key");
        }
        this.plugin = plugin;
        this.key = element.attributeValue("key");
        this.name = element.attributeValue("name");
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public String getPluginKey() {
        return plugin.getKey();
    }

    /**
     * Called by the plug-in loader once the module may be used; subclasses register it here.
     */
    @Override
    public void enabled() {
    }

    /**
     * Called by the plug-in loader before the module is taken away; subclasses unregister it here.
     */
    @Override
    public void disabled() {
    }
}
