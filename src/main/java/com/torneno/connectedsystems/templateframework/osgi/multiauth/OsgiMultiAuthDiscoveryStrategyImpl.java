/*
 * Handles plugin modules that declare connected systems. When a module is enabled, it parses and
 * validates the module's XML, maps it to template descriptors and hands them to every registered
 * callback. When a module is disabled, it reports only the ids of the mapped descriptors. Both
 * paths first check the multi-auth feature toggle and throw if it is off. Callbacks live in a
 * copy-on-write list, so they can be added while another thread is notifying.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemXml;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;

/**
 * Turns enabled and disabled {@link ConnectedSystemModuleDescriptor}s into template descriptors via the mapper
 * and passes them on to the registered {@link UpdateCallback}s.
 */
public class OsgiMultiAuthDiscoveryStrategyImpl implements OsgiMultiAuthDiscoveryStrategy {

  /**
   * Shared message for both module events when the multi-auth toggle is off.
   */
  public static final String MULTI_AUTH_NOT_ENABLED_MESSAGE = "Connected System tags are not supported in production";
  /**
   * Copy-on-write, so each forEach walks a snapshot. A listener added during a notification misses
   * that event but causes no ConcurrentModificationException.
   */
  private final List<UpdateCallback> updateCallbacks;
  private final OsgiConnectedSystemModuleMapper descriptorMapper;
  private final ConnectedSystemFeatureToggles featureToggles;

  public OsgiMultiAuthDiscoveryStrategyImpl(OsgiConnectedSystemModuleMapper descriptorMapper,
                                            ConnectedSystemFeatureToggles featureToggles
  ) {
    if (descriptorMapper == null) {
      throw new NullArgumentException("descriptorMapper");
    }

    this.descriptorMapper = descriptorMapper;
    this.featureToggles = featureToggles;
    // Starts empty. Callbacks only arrive through addListener.
    updateCallbacks = new CopyOnWriteArrayList<>();
  }

  @Override
  public void addListener(UpdateCallback listener) {
    // Duplicates are not filtered, so a listener added twice is notified twice per event.
    updateCallbacks.add(listener);
  }

  @Override
  public void onModuleEnabled(ConnectedSystemModuleDescriptor moduleDescriptor) {
    // The toggle is read on every call rather than once at construction, so a change takes effect
    // on the next module event.
    if (!featureToggles.isMultiAuthEnabled() ) {
      throw new UnsupportedOperationException(MULTI_AUTH_NOT_ENABLED_MESSAGE);
    }

    ConnectedSystemModuleParser moduleParser = new ConnectedSystemModuleParser(moduleDescriptor);

    // Validate the module's connected system XML before building descriptors from it.
    ConnectedSystemXml connectedSystemXml = moduleParser.getConnectedSystemXmlData();
    // A fresh validator is built per event and given the plugin key along with the parsed XML.
    ConnectedSystemXmlValidator connectedSystemXmlValidator = new ConnectedSystemXmlValidator();
    connectedSystemXmlValidator.validate(moduleParser.getPluginKey(), connectedSystemXml);

    List<ConnectedSystemDescriptor> enabledTemplateDescriptors =
      descriptorMapper.enabledTemplateDescriptorsFromModuleParser(moduleParser);

    // Each callback receives this strategy as its source along with the same descriptor list
    // instance.
    updateCallbacks.forEach(callback -> callback.acceptEnabled(this, enabledTemplateDescriptors));
  }

  @Override
  public void onModuleDisabled(ConnectedSystemModuleDescriptor moduleDescriptor) {
    if (!featureToggles.isMultiAuthEnabled()) {
      throw new UnsupportedOperationException(MULTI_AUTH_NOT_ENABLED_MESSAGE);
    }

    // The disabled path builds a new parser from the descriptor and does not run the validator.
    ConnectedSystemModuleParser moduleParser = new ConnectedSystemModuleParser(moduleDescriptor);

    // Collect the ids of the module's template descriptors
    List<String> templateDescriptorIds = descriptorMapper.enabledTemplateDescriptorsFromModuleParser(moduleParser)
      .stream().map(ConnectedSystemDescriptor::getId).collect(Collectors.toList());

    // Callbacks get ids only, which come from the same mapper call used on enable. The ids match
    // what was announced on enable as long as the mapper gives the same result for the module.
    updateCallbacks.forEach(callback -> callback.acceptDisabled(this, templateDescriptorIds));
  }

  @Override
  public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
    // Returns a new empty list on each call. Descriptors reach callbacks only through module
    // events, not through this method.
    return new ArrayList<>();
  }

}
