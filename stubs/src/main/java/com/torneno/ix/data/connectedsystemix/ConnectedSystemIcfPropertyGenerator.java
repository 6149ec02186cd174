// Stand-in for the platform: lists the import-customizable fields of a connected system (the
// fields its stored configuration descriptor's root type marks isImportCustomizable), as the
// export writes them to an import customization file. Sensitive (encrypted) values are left out
// unless asked for.
package com.torneno.ix.data.connectedsystemix;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.data.IncludeSensitiveDataInIcf;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.util.Map;
import java.util.Optional;

public class ConnectedSystemIcfPropertyGenerator {
  private final InternalEncryptionService internalEncryptionService;

  public ConnectedSystemIcfPropertyGenerator(InternalEncryptionService internalEncryptionService,
      EncryptionService encryptionService, Convert convert, ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor,
      ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry, FeatureToggleClient featureToggleClient) {
    this.internalEncryptionService = internalEncryptionService;
  }

  public Optional<ParameterizedExportProperties> getIcfProperties(ConnectedSystem connectedSystem,
      IncludeSensitiveDataInIcf includeSensitiveDataInIcf, StripDesignObjectForExport stripDesignObjectForExport) {
    Value sharedConfigParameters = API.typedValueToValue(connectedSystem.getSharedConfigParameters());
    Map<String, Dictionary> properties = StoredConfigurationDescriptors.importCustomizableProperties(sharedConfigParameters);
    if (properties.isEmpty()) {
      return Optional.empty();
    }
    Dictionary state = StoredConfigurationDescriptors.dictionaryAt(
        StoredConfigurationDescriptors.configurationDescriptor(sharedConfigParameters), StoredConfigurationDescriptors.STATE);
    ParameterizedExportProperties.ExportPropertyGrouping grouping = new ParameterizedExportProperties.ExportPropertyGrouping(
        locale -> connectedSystem.getName());
    properties.forEach((key, property) -> {
      boolean encrypted = "ENCRYPTED".equals(String.valueOf(property.getAtKey("type")));
      Object stored = state.containsKey(key) ? state.getAtKey(key) : null;
      String value;
      if (stored == null) {
        value = null;
      } else if (encrypted) {
        value = includeSensitiveDataInIcf == IncludeSensitiveDataInIcf.YES
            ? internalEncryptionService.decryptFromString(String.valueOf(stored)) : null;
      } else {
        value = String.valueOf(stored);
      }
      grouping.addExportProperty(new ParameterizedExportProperties.ExportProperty(key, value));
    });
    ParameterizedExportProperties exportProperties = new ParameterizedExportProperties();
    exportProperties.addPropertyGrouping(grouping);
    return Optional.of(exportProperties);
  }
}
