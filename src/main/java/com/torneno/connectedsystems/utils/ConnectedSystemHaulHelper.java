/*
 * Builds a ConnectedSystemHaulDelegate for one connected system, which handles importing and
 * exporting its configuration data. The delegate combines the system's shared configuration
 * parameters and integration type with collaborators that are injected once through the
 * constructor. Each call to getConnectedSystemHaulDelegate converts the parameters to a portable
 * Value. It then creates a new ConnectedSystemHaulDelegateFactory under the administrator service
 * context and asks that factory for the delegate. The fields are final and nothing else is stored,
 * so no state carries over from one call to the next.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemHaulDelegate;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemHaulDelegateFactory;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.encryption.EncryptionService;

public class ConnectedSystemHaulHelper {

    /**
     * None of these services is used directly here. Each is only handed on to the delegate
     * factory's constructor or, for the template registry, to its create call.
     */
    private final InternalEncryptionService internalEncryptionService;
    private final EncryptionService encryptionService;
    private final Convert convert;
    private final ConnectedSystemFeatureToggles connectedSystemFeatureToggles;
    private final GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor;
    private final ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;
    private final FeatureToggleClient featureToggleClient;

    /**
     * Stores the references as given, without null checks, so a missing dependency only shows up
     * when a delegate is built.
     */
    public ConnectedSystemHaulHelper(InternalEncryptionService internalEncryptionService, EncryptionService encryptionService,
                                     Convert convert, ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
                                     GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor,
                                     ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
                                     FeatureToggleClient featureToggleClient) {
        this.internalEncryptionService = internalEncryptionService;
        this.encryptionService = encryptionService;
        this.convert = convert;
        this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
        this.getConnectedSystemConfigurationDescriptor = getConnectedSystemConfigurationDescriptor;
        this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Creates the haul delegate for the external configuration data that will be imported and exported
     *
     * @return The haul delegate
     */
    public ConnectedSystemHaulDelegate getConnectedSystemHaulDelegate(ConnectedSystem connectedSystem) {
        //Create configuration delegate
        Value exportedSharedConfigParameters = API.typedValueToValue(connectedSystem.getSharedConfigParameters());
        // A new factory is made on every call and runs with the administrator service context. Its
        // arguments are positional in the factory's own order, which differs from the field order
        // here, with encryptionService coming after the feature toggles.
        ConnectedSystemHaulDelegateFactory connectedSystemHaulDelegateFactory = new ConnectedSystemHaulDelegateFactory(ServiceContextFactory.getAdministratorServiceContext(),
                internalEncryptionService,
                convert, connectedSystemFeatureToggles, encryptionService,getConnectedSystemConfigurationDescriptor, featureToggleClient);
        // Passes the converted shared parameters, the template registry and the system's
        // integration type, so the delegate is tied to this one connected system.
        ConnectedSystemHaulDelegate connectedSystemHaulDelegate = connectedSystemHaulDelegateFactory.createConnectedSystemHaulHelper(exportedSharedConfigParameters,
                connectedSystemTemplateRegistry,
                connectedSystem.getIntegrationType());
        return connectedSystemHaulDelegate;
    }

}
