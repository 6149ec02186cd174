/*
 * Registers the update API's service-layer objects as Spring beans, each built from beans taken
 * from the container. The update service bean takes the haul helper bean that is also defined
 * here. The validator and update service both receive the shared ConnectedSystemService. The
 * controller then gets the validator and update service through its constructor, so these beans
 * must exist before it can be created.
 */
package com.torneno.connectedsystems.v1.config;

import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.utils.ConnectedSystemHaulHelper;
import com.torneno.connectedsystems.v1.services.ConnectedSystemUpdateRequestValidator;
import com.torneno.connectedsystems.v1.services.ConnectedSystemUpdateRequestValidatorImpl;
import com.torneno.connectedsystems.v1.services.ConnectedSystemUpdateService;
import com.torneno.connectedsystems.v1.services.ConnectedSystemUpdateServiceImpl;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemAPISpringConfig {

    /**
     * Declared with the validator interface as its return type, so injection points such as the
     * controller depend on the interface rather than ConnectedSystemUpdateRequestValidatorImpl.
     */
    @Bean
    public ConnectedSystemUpdateRequestValidator connectedSystemUpdateRequestValidator(
            ConnectedSystemService connectedSystemService,
            ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator) {

        return new ConnectedSystemUpdateRequestValidatorImpl(connectedSystemService, connectedSystemIcfPropertyGenerator);
    }

    /**
     * Seven collaborators are passed straight to the ConnectedSystemHaulHelper constructor in
     * order; adding or reordering a constructor parameter means changing this call to match.
     */
    @Bean
    public ConnectedSystemHaulHelper connectedSystemHaulHelper(
            InternalEncryptionService internalEncryptionService,
            EncryptionService encryptionService,
            Convert convert,
            ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
            GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor,
            ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
            FeatureToggleClient featureToggleClient){

        return new ConnectedSystemHaulHelper(internalEncryptionService, encryptionService, convert, connectedSystemFeatureToggles, getConnectedSystemConfigurationDescriptor, connectedSystemTemplateRegistry, featureToggleClient);
    }

    /**
     * Spring supplies the haul helper parameter from the bean above, and the
     * ConnectedSystemService parameter is the same container bean that the validator receives.
     */
    @Bean
    public ConnectedSystemUpdateService connectedSystemUpdateService(
            ConnectedSystemService connectedSystemService,
            ConnectedSystemHaulHelper connectedSystemHaulHelper){

        return new ConnectedSystemUpdateServiceImpl(connectedSystemService, connectedSystemHaulHelper);
    }
}
