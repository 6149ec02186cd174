/*
 * Describes a connected system template plugin module. init keeps the module's XML element, and
 * the enable and disable events are passed to the injected discovery strategy, which does the
 * registration work. The module object that getModule returns carries no descriptors; callers read
 * the module's XML through getModuleManifest.
 */
package com.torneno.connectedsystems.templateframework.osgi;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.ArrayList;

import org.dom4j.Element;

public class ConnectedSystemTemplateModuleDescriptor extends AbstractModuleDescriptor<ConnectedSystemTemplateModule> {

  private final OsgiDiscoveryStrategy discoveryStrategy;
  /**
   * Set only by init, so getModuleManifest throws a NullPointerException if it is called before
   * init has run.
   */
  private Element element;

  public ConnectedSystemTemplateModuleDescriptor(ModuleFactory moduleFactory, OsgiDiscoveryStrategy discoveryStrategy) {
    super(moduleFactory);
    this.discoveryStrategy = discoveryStrategy;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    this.element = element;
  }

  @Override
  public ConnectedSystemTemplateModule getModule() {
    // Just return an empty list because all work for this module happens in enable/disable
    return new ConnectedSystemTemplateModule(new ArrayList<>());

  }

  /**
   * Called when a module is enabled. Hands this descriptor to the discovery strategy.
   */
  @Override
  public void enabled() {
    super.enabled();
    // The strategy is called only after the base class has finished its own enable handling.
    discoveryStrategy.onModuleEnabled(this);
  }

  @Override
  public void disabled() {
    super.disabled();
    // The disable path mirrors enabled: the base class runs first, then the strategy is told to
    // withdraw the module's templates.
    discoveryStrategy.onModuleDisabled(this);
  }

  @Override
  public Class<ConnectedSystemTemplateModule> getModuleClass() {
    return ConnectedSystemTemplateModule.class;
  }

  public Element getModuleManifest() {
    // Returns a fresh copy on every call, so callers such as the parser can query or change the
    // result without touching the stored element.
    return element.createCopy();
  }
}
