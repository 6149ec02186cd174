/*
 * Builds the OAuth settings for a connected system made from a template, and chooses between two
 * sources based on the template's descriptor. The base class first supplies a configuration that
 * holds the system's name and UUID. Legacy descriptors then fill it from the stored auth-details
 * dictionary. Other descriptors are instantiated as OAuth templates and asked for their OAuth
 * data. The system's configuration descriptor is converted from stored form to UI form, then to
 * Java configuration form, before the template sees it. In that path the client secret is
 * encrypted before the configuration is returned.
 */
package com.torneno.connectedsystems.utils;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.type.TypedValue;

public class CstOAuthConfigurationResolver extends OAuthConfigurationResolverBase
{
    /**
     * Looked up by the system's integration type to find the descriptor that decides between the
     * legacy path and the template path.
     */
    private final ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;
    private final InternalEncryptionService encryptionService;
    private final Convert convert;

    // Constructor for dependency injection
    public CstOAuthConfigurationResolver(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry, InternalEncryptionService encryptionService,
            Convert convert)
    {
        this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
        this.encryptionService = encryptionService;
        this.convert = convert;
    }
    @Override
    public OAuthConfiguration resolve(ConnectedSystem connectedSystem)
    {

        // Starting from the base configuration means both branches keep the connected system's
        // name and UUID.
        OAuthConfiguration config = super.resolve(connectedSystem);
        // Retrieve connectedSystemDescriptor from the registry to determine if the OAuth flow is legacy or new
        ConnectedSystemDescriptor connectedSystemDescriptor = getoAuthConnectedSystemTemplateFromRegistry(connectedSystem);

        // Legacy descriptors skip template instantiation and read every value straight from the
        // auth details, so this branch makes no call to the encryption service.
        if(connectedSystemDescriptor.isLegacy()){
            Dictionary oauthConfigDictionary = (Dictionary)ConnectedSystemAuthUtil.getAuthDetailsFromCS(connectedSystem).getValue();
            return createConfigFromDictionary(config, oauthConfigDictionary);
        }

        // The cast assumes a non-legacy descriptor for this system yields an OAuth template; any
        // other template type raises ClassCastException here.
        OAuthConnectedSystemTemplate oAuthConnectedSystemTemplate = (OAuthConnectedSystemTemplate)connectedSystemDescriptor.createInstance();

        ConfigurationDescriptor configurationDescriptorInConfigurationForm = getConfigurationDescriptorFromCS(connectedSystem);
        OAuthConfigurationData oAuthConfigurationData = oAuthConnectedSystemTemplate.getOAuthConfiguration(configurationDescriptorInConfigurationForm);
        OAuthConfiguration oAuthConfiguration = dataToConfiguration(config, oAuthConfigurationData);

        // The secret copied from the template data is replaced with its encrypted string form, so
        // the returned configuration holds the encrypted value.
        String encryptedClientSecret = encryptionService.encryptToString(oAuthConfiguration.getClientSecret());
        oAuthConfiguration.setClientSecret(encryptedClientSecret);
        return oAuthConfiguration;
    }

    /**
     * Copies the template's five OAuth fields onto the given configuration through chained setters
     * and returns that same object. A null scope becomes an empty string, while other null fields
     * are passed through unchanged.
     */
    private OAuthConfiguration dataToConfiguration(OAuthConfiguration oAuthConfiguration, OAuthConfigurationData
            oAuthConfigurationData)
    {
        return oAuthConfiguration
                .setAuthorizationUrl(oAuthConfigurationData.getAuthUrl())
                .setClientId(oAuthConfigurationData.getClientId())
                .setClientSecret(oAuthConfigurationData.getClientSecret())
                .setTokenRequestUrl(oAuthConfigurationData.getTokenUrl())
                .setScope(oAuthConfigurationData.getScope() == null ? "" : oAuthConfigurationData.getScope());
    }

    private ConnectedSystemDescriptor getoAuthConnectedSystemTemplateFromRegistry(ConnectedSystem connectedSystem)
    {
        return connectedSystemTemplateRegistry.getConnectedSystemDescriptor(
                TemplateId.parse(connectedSystem.getIntegrationType()));
    }

    private ConfigurationDescriptor getConfigurationDescriptorFromCS(ConnectedSystem connectedSystem)
    {
        TypedValue sharedConfigParameters = connectedSystem.getSharedConfigParameters();
        Dictionary configParams = (Dictionary) API.typedValueToValue(sharedConfigParameters).getValue();
        Variant configurationDescriptorInStoredForm = configParams.get("configurationDescriptor");
        // With no configurationDescriptor entry in the shared parameters, the template receives an
        // empty descriptor built with no settings rather than null.
        if(configurationDescriptorInStoredForm == null){
            return ConfigurationDescriptor.builder().build();
        }
        // The stored value reaches Java configuration form in two steps, through UI form, using
        // the same injected Convert instance.
        Value configurationDescriptorInUiForm = convert.fromStoredForm()
                .toUIForm().convertConfigurationDescriptor((Value)configurationDescriptorInStoredForm);
        return convert.fromUIForm()
                .toJavaConfigurationForm().convertConfigurationDescriptor(configurationDescriptorInUiForm);
    }
}
