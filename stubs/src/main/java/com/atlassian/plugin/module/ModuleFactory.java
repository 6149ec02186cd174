// Stand-in for the platform: the host's plug-in framework.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;

/**
 * Creates the module object a descriptor names.
 */
public interface ModuleFactory {
    <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor);
}
