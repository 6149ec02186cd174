/*
 * Keeps in-memory registries of connected system, integration and client API descriptors, filled
 * from discovery strategies and looked up by TemplateId. initialize registers each strategy's
 * templates in constructor order and subscribes to dynamic strategies, whose later callbacks add
 * or remove templates at runtime. Each connected system carries its integration and client API
 * descriptors, which are registered and removed along with it. A fourth map records which strategy
 * owns each connected system id, so a different strategy cannot claim or remove it. Every public
 * read and every write synchronizes on the registry instance.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.TemplateIdMap;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

public class ConnectedSystemTemplateRegistryImpl implements ConnectedSystemTemplateRegistry {
    private final TemplateIdMap<ConnectedSystemDescriptor> connectedSystemDescriptorMap = new TemplateIdMap<>();
    private final TemplateIdMap<IntegrationTemplateDescriptor> integrationTemplateDescriptorMap = new TemplateIdMap<>();
    private final TemplateIdMap<ClientApiDescriptor> clientApiDescriptorMap = new TemplateIdMap<>();
    /**
     * Owner strategy per connected system id; only connected system ids are tracked here, not
     * integration or client API ids.
     */
    private final TemplateIdMap<DiscoveryStrategy> connectedSystemIdToStrategyMap = new TemplateIdMap<>();
    /**
     * Format for the duplicate-registration error; %s receives the conflicting TemplateId.
     */
    public static final String CS_TEMPLATE_DUPLICATE = "Found duplicate connected system template id: \"%s\"";

    private final List<DiscoveryStrategy> strategies;

    public ConnectedSystemTemplateRegistryImpl(DiscoveryStrategy... strategies) {
        // Only copies the varargs into a list; nothing is registered until initialize runs.
        this.strategies = Arrays.stream(strategies).collect(Collectors.toList());
    }

    /**
     * Must run before lookups find anything. If two strategies claim the same id, it throws, and
     * any strategies later in the list are never consumed.
     */
    @PostConstruct
    public void initialize() {
        strategies.forEach(this::consumeStrategy);
    }

    @Override
    public ConnectedSystemDescriptor getConnectedSystemDescriptor(final TemplateId id) {
        return getDescriptor(id, connectedSystemDescriptorMap, TemplateDescriptorNotFoundException::connectedSystemTemplateNotFound);
    }

    @Override
    public IntegrationTemplateDescriptor getIntegrationTemplateDescriptor(final TemplateId id) {
        return getDescriptor(id, integrationTemplateDescriptorMap, TemplateDescriptorNotFoundException::integrationTemplateNotFound);
    }

    @Override
    public synchronized ClientApiDescriptor getClientApiDescriptor(final TemplateId id) {
        return getDescriptor(id, clientApiDescriptorMap, TemplateDescriptorNotFoundException::clientApiNotFound);
    }

    @Override
    public List<IntegrationTemplateDescriptor> getAllVersionsOfIntegrationDescriptor(final TemplateId templateId) {
        return getDescriptors(templateId, integrationTemplateDescriptorMap, TemplateDescriptorNotFoundException::integrationTemplateNotFound);
    }

    @Override
    public List<ConnectedSystemDescriptor> getAllVersionsOfConnectedSystemDescriptors(final TemplateId templateId) {
        return getDescriptors(templateId, connectedSystemDescriptorMap, TemplateDescriptorNotFoundException::connectedSystemTemplateNotFound);
    }

    @Override
    public List<ClientApiDescriptor> getAllVersionsClientApiDescriptors(final TemplateId templateId) {
        return getDescriptors(templateId, clientApiDescriptorMap, TemplateDescriptorNotFoundException::clientApiNotFound);
    }

    @Override
    public synchronized Map<String, ConnectedSystemInfo> getLatestConnectedSystemTemplateInfoMap(Locale locale) {
        // Map<CommonName, TemplateId>
        Map<String, TemplateId> latestVersionMap = new HashMap<>();
        // First pass keeps the greatest TemplateId by compareTo for each common name, and on a tie
        // the id already held wins. Example: ids A then B share a common name and A.compareTo(B)
        // is negative, so B replaces A.
        for (Map.Entry<TemplateId, ConnectedSystemDescriptor> entry : connectedSystemDescriptorMap.entrySet()) {
            TemplateId nextTemplateId = entry.getKey();

            // Compare TemplateId to determine newest version of connected system for each common name
            latestVersionMap.compute(nextTemplateId.getCommonName(), (commonName, idInMap) -> {
                if (idInMap == null) {
                    return nextTemplateId;
                } else {
                    return idInMap.compareTo(nextTemplateId) >= 0 ? idInMap : nextTemplateId;
                }
            });
        }
        // Map<StringId, ConnectedSystemInfo>
        Map<String, ConnectedSystemInfo> resultMap = new HashMap<>();

        // Second pass keys the result by each winning id's string form, fetches the descriptor
        // with the id parsed back from that string, and asks it for its info in the given locale.
        for (Map.Entry<String, TemplateId> entry : latestVersionMap.entrySet()) {
            String latestVersionStringId = entry.getValue().getStringId();
            TemplateId templateId = TemplateId.parse(latestVersionStringId);
            resultMap.put(latestVersionStringId, connectedSystemDescriptorMap.get(templateId).getInfo(locale));
        }

        return resultMap;
    }

    @Override
    public synchronized Map<String, IntegrationTemplateInfo> getIntegrationTemplateInfoMap(Locale locale) {
        // Unlike the connected system map, every version is listed, keyed by string id;
        // Collectors.toMap throws if two entries yield the same string id.
        return integrationTemplateDescriptorMap.entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getStringId(),
                        entry -> entry.getValue().getInfo(locale)));
    }

    @Override
    public ConnectedSystemInfo getConnectedSystemTemplateInfo(TemplateId templateId, Locale locale) {
        // Throws the connected system not-found exception for an unknown id rather than returning
        // null.
        return getConnectedSystemDescriptor(templateId).getInfo(locale);
    }

    private void consumeStrategy(DiscoveryStrategy strategy) {
        // Current templates are registered before any listener is attached.
        registerStrategyTemplates(strategy);
        // Only DynamicDiscoveryStrategy instances get a listener; other strategies are read once.
        if (strategy instanceof DynamicDiscoveryStrategy) {
            DynamicDiscoveryStrategy dynamicStrategy = (DynamicDiscoveryStrategy) strategy;

            dynamicStrategy.addListener(new UpdateCallback() {
                @Override
                public void acceptEnabled(DynamicDiscoveryStrategy dynamicDiscoveryStrategy,
                                          List<ConnectedSystemDescriptor> descriptors) {
                    // The callback supplies the firing strategy, so ownership checks compare
                    // against the strategy that sent the update.
                    registerStrategyTemplates(dynamicDiscoveryStrategy, descriptors);
                }

                @Override
                public void acceptDisabled(DynamicDiscoveryStrategy dynamicDiscoveryStrategy, List<String> descriptorids) {
                    // Disabled templates arrive as string ids, which deregistration parses.
                    deregisterConnectedSystemTemplate(dynamicDiscoveryStrategy, descriptorids);
                }
            });
        }
    }

    private void registerStrategyTemplates(DiscoveryStrategy strategy) {
        registerStrategyTemplates(strategy, strategy.getTemplatesForRegistration());
    }

    private void registerStrategyTemplates(DiscoveryStrategy strategy, List<ConnectedSystemDescriptor> updatedDescriptors) {
        for (ConnectedSystemDescriptor connectedSystemDescriptor : updatedDescriptors) {
            TemplateId id = connectedSystemDescriptor.getTemplateId();

            // The lock is taken per descriptor, so a concurrent lookup can see part of an update
            // registered. If one id throws, the descriptors before it in the list stay registered.
            synchronized (this) {
                DiscoveryStrategy discoveryStrategy = connectedSystemIdToStrategyMap.get(id);

                // Re-registration of a template ID by the same strategy is allowed;
                // only a conflict between different strategies is rejected.
                if (discoveryStrategy != null && discoveryStrategy != strategy) {
                    throw new RuntimeException(String.format(CS_TEMPLATE_DUPLICATE, id));
                }

                // The owner is recorded before the descriptors are stored. The three add methods
                // are overridable hooks, so a subclass may store a wrapped descriptor instead of
                // the one passed in.
                connectedSystemIdToStrategyMap.put(id, strategy);
                addConnectedSystemDescriptor(connectedSystemDescriptor);

                // Register the connected system's integration descriptors
                for (IntegrationTemplateDescriptor integrationTemplateDescriptor : connectedSystemDescriptor.getIntegrationTemplateDescriptors()) {
                    addIntegrationDescriptor(integrationTemplateDescriptor);
                }

                // Register the connected system's client API descriptors
                for (ClientApiDescriptor clientApiDescriptor : connectedSystemDescriptor.getClientApiDescriptors()) {
                    addClientApiDescriptor(clientApiDescriptor);
                }
            }
        }
    }

    /**
     * Called under the registry lock during registration; an override must call super, or the
     * descriptor never reaches the map.
     */
    protected void addConnectedSystemDescriptor(ConnectedSystemDescriptor descriptor) {
        connectedSystemDescriptorMap.put(descriptor.getTemplateId(), descriptor);
    }
    protected void addIntegrationDescriptor(IntegrationTemplateDescriptor integrationTemplateDescriptor) {
        integrationTemplateDescriptorMap.put(integrationTemplateDescriptor.getTemplateId(), integrationTemplateDescriptor);
    }
    protected void addClientApiDescriptor(ClientApiDescriptor clientApiDescriptor) {
        clientApiDescriptorMap.put(clientApiDescriptor.getTemplateId(), clientApiDescriptor);
    }

    /**
     * Unlike registration, this locks for the whole list. An unknown id throws the not-found
     * exception and a mismatched owner throws TemplateDeregistrationException; either way, ids
     * earlier in the list are already removed.
     */
    private synchronized void deregisterConnectedSystemTemplate(DiscoveryStrategy strategy, List<String> templateIds) {
        for (String templateIdString : templateIds) {
            final TemplateId csTemplateId = TemplateId.parse(templateIdString);


            // Looked up before the ownership check, so an id missing from the registry fails as
            // not found rather than as an ownership error.
            ConnectedSystemDescriptor connectedSystemToDeregister = getConnectedSystemDescriptor(csTemplateId);
            DiscoveryStrategy discoveryStrategy = connectedSystemIdToStrategyMap.get(csTemplateId);

            if (discoveryStrategy != strategy) {
                throw new TemplateDeregistrationException(templateIdString);
            }

            // Deregister connected system
            // Remove all integration descriptors based on the related CST
            for (IntegrationTemplateDescriptor integrationTemplateDescriptor :
                    connectedSystemToDeregister.getIntegrationTemplateDescriptors()) {

                // Child descriptors are removed by the ids that the stored connected system
                // descriptor reports.
                integrationTemplateDescriptorMap.remove(integrationTemplateDescriptor.getTemplateId());
            }

            // Remove descriptor for the related client API
            for (ClientApiDescriptor clientApiDescriptor : connectedSystemToDeregister.getClientApiDescriptors()) {
                clientApiDescriptorMap.remove(clientApiDescriptor.getTemplateId());
            }

            // The owner entry is cleared last, after which any strategy may register this id
            // again.
            connectedSystemDescriptorMap.remove(csTemplateId);
            connectedSystemIdToStrategyMap.remove(csTemplateId);
        }
    }

    private synchronized <TDescriptor> List<TDescriptor> getDescriptors(
            TemplateId templateId,
            TemplateIdMap<TDescriptor> map,
            Function<TemplateId, TemplateDescriptorNotFoundException> descriptorNotFoundExceptionFunction) {

        // TemplateIdMap decides which entries count as related versions; an empty result is
        // treated as not found.
        List<TDescriptor> allVersions = map.getAllRelatedVersions(templateId);

        if (allVersions.size() == 0) {
            throw descriptorNotFoundExceptionFunction.apply(templateId);
        }

        return allVersions;
    }

    /**
     * Shared by the single-id getters: a null from the map becomes the caller-supplied not-found
     * exception, so these getters never return null.
     */
    private synchronized <TDescriptor> TDescriptor getDescriptor(
            TemplateId templateId,
            TemplateIdMap<TDescriptor> map,
            Function<TemplateId, TemplateDescriptorNotFoundException> descriptorNotFoundExceptionFunction) {

        TDescriptor tDescriptor = map.get(templateId);

        if (tDescriptor == null) {
            throw descriptorNotFoundExceptionFunction.apply(templateId);
        }

        return tDescriptor;
    }
}
