package com.torneno.connectedsystems.templateframework.registry.v2;

import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up connected system, integration and client API descriptors by TemplateId, and builds
 * localized info maps. Versions of one template share a common name, and the all-versions methods
 * group by that name. In the implementation, the single and all-versions lookups throw
 * TemplateDescriptorNotFoundException when nothing matches, instead of returning null or an empty
 * list.
 */
public interface ConnectedSystemTemplateRegistry {

    /**
     * Gets the specified {@link ConnectedSystemDescriptor} based on the given {@link TemplateId}.
     */
    ConnectedSystemDescriptor getConnectedSystemDescriptor(final TemplateId templateId);

    /**
     * Gets the specified {@link IntegrationTemplateDescriptor} based on the given {@link TemplateId}.
     */
    IntegrationTemplateDescriptor getIntegrationTemplateDescriptor(final TemplateId templateId);

    /**
     * Gets the specified {@link ClientApiDescriptor} based on the given {@link TemplateId}.
     */
    ClientApiDescriptor getClientApiDescriptor(final TemplateId templateId);

    /**
     * Gets a list of all {@link IntegrationTemplateDescriptor}s with the same common name as
     * the given {@link TemplateId}.
     */
    List<IntegrationTemplateDescriptor> getAllVersionsOfIntegrationDescriptor(TemplateId templateId);

    /**
     * Gets a list of all {@link ConnectedSystemDescriptor}s with the same common name as
     * the given {@link TemplateId}.
     */
    List<ConnectedSystemDescriptor> getAllVersionsOfConnectedSystemDescriptors(TemplateId templateId);

    /**
     * Gets a list of all {@link ClientApiDescriptor}s with the same common name as
     * the given {@link TemplateId}.
     */
    List<ClientApiDescriptor> getAllVersionsClientApiDescriptors(TemplateId templateId);

    /**
     * Returns a map of {@link ConnectedSystemInfo}s representing the latest version of each
     * installed connected system.
     */
    Map<String, ConnectedSystemInfo> getLatestConnectedSystemTemplateInfoMap(Locale locale);

    /**
     * Returns a map of {@link IntegrationTemplateInfo}s representing all versions of each
     * installed integration.
     */
    Map<String, IntegrationTemplateInfo> getIntegrationTemplateInfoMap(Locale locale);

    /**
     * Returns the {@link ConnectedSystemInfo} for a specific version of a connected system template.
     */
    ConnectedSystemInfo getConnectedSystemTemplateInfo(TemplateId templateId, Locale locale);
}
