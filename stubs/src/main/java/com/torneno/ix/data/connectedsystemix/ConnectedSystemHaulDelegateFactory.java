// Stand-in for the platform: makes the haul delegate that applies import customization values to
// a connected system.
package com.torneno.ix.data.connectedsystemix;

import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.encryption.EncryptionService;

public class ConnectedSystemHaulDelegateFactory {
  private final InternalEncryptionService internalEncryptionService;

  public ConnectedSystemHaulDelegateFactory(ServiceContext serviceContext, InternalEncryptionService internalEncryptionService,
      Convert convert, ConnectedSystemFeatureToggles connectedSystemFeatureToggles, EncryptionService encryptionService,
      GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor, FeatureToggleClient featureToggleClient) {
    this.internalEncryptionService = internalEncryptionService;
  }

  public ConnectedSystemHaulDelegate createConnectedSystemHaulHelper(Value exportedSharedConfigParameters,
      ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry, String integrationType) {
    return new ConnectedSystemHaulDelegate(internalEncryptionService);
  }
}
