/*
 * Builds the registration descriptor for one parsed module. It first creates the connected system
 * descriptor without children, so the template id can be checked against a feature toggle before
 * any integration or client API classes are loaded. If that check passes, it adds the integration
 * descriptors and the client API descriptors, the latter only when their endpoint toggle is on,
 * and returns the finished descriptor as a one-element list.
 */
package com.torneno.connectedsystems.templateframework.osgi;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.OsgiTemplateDescriptorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OsgiConnectedSystemTemplateModuleMapper {
  private final ConnectedSystemFeatureToggles featureToggles;
  private final OsgiTemplateDescriptorFactory templateDescriptorFactory;

  public OsgiConnectedSystemTemplateModuleMapper(
      ConnectedSystemFeatureToggles featureToggles,
      OsgiTemplateDescriptorFactory templateDescriptorFactory) {

    this.featureToggles = featureToggles;
    this.templateDescriptorFactory = templateDescriptorFactory;
  }

  public List<LegacySingleConnectedSystemTemplateDescriptor> enabledTemplateDescriptorsFromModuleParser(ConnectedSystemTemplateModuleParser moduleParser) {
    // Throws unless the manifest names exactly one connected system class, and this happens before
    // the toggle check, so an invalid manifest fails even for a template that is switched off.
    Class<? extends ConnectedSystemTemplate> csClass = moduleParser.getConnectedSystemClass();
    // Empty child lists here let the id be computed without loading the integration or client API
    // classes.
    LegacySingleConnectedSystemTemplateDescriptor connectedSystemDescriptorWithoutChildren = templateDescriptorFactory
        .createConnectedSystemDescriptor(csClass, Collections.emptyList(), Collections.emptyList(), moduleParser);

    if (isModuleDisabled(connectedSystemDescriptorWithoutChildren)) {
      // Disabled templates produce an empty list, so callers register nothing and, on disable,
      // withdraw no ids.
      return Collections.emptyList();
    }

    Collection<Class<? extends IntegrationTemplate>> integrationTemplates = moduleParser.getClasses(IntegrationTemplate.class);
    List<IntegrationTemplateDescriptor> integrationTemplateDescriptors = new ArrayList<>();
    integrationTemplates
        .stream()
        .forEach(igClass -> integrationTemplateDescriptors.addAll(templateDescriptorFactory.createIntegrationDescriptors(csClass, igClass, moduleParser.getPluginKey())));

    List<ClientApiDescriptor> clientApiDescriptors = new ArrayList<>();
    // With the toggle off, client-api tags are not read at all and the descriptor gets an empty
    // client API list.
    if (featureToggles.isClientApiEndpointEnabled()) {
      Collection<Class<? extends ClientApi>> clientApis = moduleParser.getClasses(ClientApi.class);
      clientApis
          .stream()
          .forEach(clientApiClass -> clientApiDescriptors.add(templateDescriptorFactory.createClientApiDescriptor(csClass, clientApiClass, moduleParser.getPluginKey())));
    }

    // Rebuilds from the childless descriptor so its id and the other connected system fields stay
    // as they were checked above.
    LegacySingleConnectedSystemTemplateDescriptor completeConnectedSystemDescriptor = connectedSystemDescriptorWithoutChildren.toBuilder()
        .integrationTemplateDescriptors(integrationTemplateDescriptors)
        .clientApiDescriptors(clientApiDescriptors)
        .build();

    return Collections.singletonList(completeConnectedSystemDescriptor);
  }

  private boolean isModuleDisabled(LegacySingleConnectedSystemTemplateDescriptor connectedSystemDescriptor) {
    // The toggle is checked per template id, so one template can be switched off while others in
    // other modules stay on.
    return !featureToggles.isCstSdkPluginTemplateIdEnabled(connectedSystemDescriptor.getId());
  }
}
