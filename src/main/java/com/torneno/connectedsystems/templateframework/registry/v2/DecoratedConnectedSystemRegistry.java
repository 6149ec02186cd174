/*
 * Registry variant that passes each connected system, integration and client API descriptor
 * through a ProxyPipelineFactory before storing it, so every lookup returns the wrapped
 * descriptor. Registration order, ownership checks and locking are inherited unchanged; only the
 * three add hooks are overridden.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.ProxyPipelineFactory;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DiscoveryStrategy;

public final class DecoratedConnectedSystemRegistry extends ConnectedSystemTemplateRegistryImpl {
    private final ProxyPipelineFactory proxyPipelineFactory;

    public DecoratedConnectedSystemRegistry(ProxyPipelineFactory proxyPipelineFactory, TemplateIdParser templateIdParser,
                                            DiscoveryStrategy... discoveryStrategies) {
        super(discoveryStrategies);
        this.proxyPipelineFactory = proxyPipelineFactory;
    }

    @Override
    protected void addConnectedSystemDescriptor(ConnectedSystemDescriptor descriptor) {
        // Runs inside the base registry's lock during registration. Deregistration later reads the
        // integration and client API lists from this wrapped descriptor when removing its
        // children.
        final ConnectedSystemDescriptor wrappedConnectedSystemDescriptor =
                proxyPipelineFactory.getWrappedConnectedSystemDescriptor(descriptor);
        super.addConnectedSystemDescriptor(wrappedConnectedSystemDescriptor);
    }

    @Override
    protected void addIntegrationDescriptor(IntegrationTemplateDescriptor integrationTemplateDescriptor) {
        // Each integration descriptor is wrapped on its own, separately from the connected system
        // that listed it.
        final IntegrationTemplateDescriptor wrappedIntegrationDescriptor =
                proxyPipelineFactory.getWrappedIntegrationDescriptor(integrationTemplateDescriptor);
        super.addIntegrationDescriptor(wrappedIntegrationDescriptor);
    }

    @Override
    protected void addClientApiDescriptor(ClientApiDescriptor clientApiDescriptor) {
        final ClientApiDescriptor wrappedClientApiDescriptor =
                proxyPipelineFactory.getWrappedClientApiDescriptor(clientApiDescriptor);
        super.addClientApiDescriptor(wrappedClientApiDescriptor);
    }
}
