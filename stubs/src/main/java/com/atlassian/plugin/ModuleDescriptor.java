// Stand-in for the platform: the host's plug-in framework.
package com.atlassian.plugin;

import org.dom4j.Element;

/**
 * One module of a plug-in, described by an element of the plug-in's XML.
 */
public interface ModuleDescriptor<T> {
    void init(Plugin plugin, Element element) throws PluginParseException;

    String getKey();

    String getName();

    Plugin getPlugin();

    String getPluginKey();

    T getModule();

    Class<T> getModuleClass();

    void enabled();

    void disabled();
}
