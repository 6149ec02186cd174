/*
 * Converts a legacy single-template descriptor into a ConnectedSystemDescriptor that contains
 * exactly one ConnectedSystemTemplateDescriptor. The inner descriptor gets its key from
 * LegacyTemplateIdNameRetriever. It creates instances, classes and info through method references
 * to the legacy descriptor, and it folds the legacy descriptor's two auth flags into one AuthMode.
 * The outer descriptor reuses the legacy template id, integration and client API lists, info
 * function, flags and plugin key.
 */
package com.torneno.connectedsystems.templateframework.functions.v2;

import com.torneno.connectedsystems.templateframework.osgi.multiauth.LegacyTemplateIdNameRetriever;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateInfo;

public class SingleToMultiConnectedSystemTemplateDescriptorMapper {

  private final LegacyTemplateIdNameRetriever idRetriever;

  /**
   * Each mapper builds and keeps its own retriever, and every key lookup goes through it.
   */
  public SingleToMultiConnectedSystemTemplateDescriptorMapper() {
    this.idRetriever = new LegacyTemplateIdNameRetriever();
  }

  public ConnectedSystemDescriptor mapDescriptor(LegacySingleConnectedSystemTemplateDescriptor legacyDescriptor) {
    // The method references capture legacyDescriptor, so templates and classes are produced by it
    // each time they are requested, not once during mapping.
    ConnectedSystemTemplateDescriptor.ConnectedSystemTemplateDescriptorBuilder
        connectedSystemTemplateDescriptorBuilder = ConnectedSystemTemplateDescriptor.builder()
        .key(getConnectedSystemTemplateKey(legacyDescriptor))
        .connectedSystemTemplateFactory(legacyDescriptor::createInstance)
        .connectedSystemTemplateClassFactory(legacyDescriptor::getConnectedSystemClass)
        .getInfoFunction(locale -> ConnectedSystemTemplateInfo.builder()
            .localizedName(legacyDescriptor.getInfo(locale).getLocalizedName())
            .localizedDescription(legacyDescriptor.getInfo(locale).getLocalizedDescription())
            .build())
        .isInternal(legacyDescriptor.isInternal())
        .isLegacy(legacyDescriptor.isLegacy())
        .pluginKey(legacyDescriptor.getPluginKey());

    // OAuth wins: a legacy descriptor with both flags true maps to OAUTH, so isTestable on the
    // result reports false. When neither flag is set the mode is NONE, so this path never leaves
    // authMode null.
    if (legacyDescriptor.isOAuth()) {
      connectedSystemTemplateDescriptorBuilder.authMode(ConnectedSystemTemplateDescriptor.AuthMode.OAUTH);
    } else if (legacyDescriptor.isTestable()) {
      connectedSystemTemplateDescriptorBuilder.authMode(ConnectedSystemTemplateDescriptor.AuthMode.TESTABLE);
    } else {
      connectedSystemTemplateDescriptorBuilder.authMode(ConnectedSystemTemplateDescriptor.AuthMode.NONE);
    }

    ConnectedSystemTemplateDescriptor connectedSystemTemplateDescriptor = connectedSystemTemplateDescriptorBuilder
        .build();

    // The outer descriptor uses the same template id as the legacy one, which the legacy builder
    // already required each integration descriptor to reference.
    return ConnectedSystemDescriptor.builder()
        .templateId(legacyDescriptor.getTemplateId())
        .connectedSystemTemplateDescriptors(connectedSystemTemplateDescriptor)
        .integrationTemplateDescriptors(legacyDescriptor.getIntegrationTemplateDescriptors())
        .clientApiDescriptors(legacyDescriptor.getClientApiDescriptors())
        .getInfoFunction(legacyDescriptor::getInfo)
        .isLegacy(legacyDescriptor.isLegacy())
        .isInternal(legacyDescriptor.isInternal())
        .connectedSystemTemplateFactory(legacyDescriptor::createInstance)
        .connectedSystemTemplateClassFactory(legacyDescriptor::getConnectedSystemClass)
        .pluginKey(legacyDescriptor.getPluginKey())
        .build();
  }

  /**
   * The key is derived only from the legacy template id, through the retriever.
   */
  private String getConnectedSystemTemplateKey(LegacySingleConnectedSystemTemplateDescriptor legacyDescriptor) {
    return idRetriever.getConnectedSystemTemplateKey(legacyDescriptor.getTemplateId());
  }

}
