/*
 * Supplies the legacy templates as Optional beans so that a feature toggle can leave a template
 * out while its bean still exists. The HTTP template is always built, and the OpenAPI, Google NL,
 * AML and LUIS templates go through ConnectedSystemTemplateSpringUtils.getOptionalTemplate, which
 * calls the constructor only when the toggle is true. The AML template takes a client factory
 * bean, a connection tester bean built on that same factory, and the injected DateLocalizer.
 */
package com.torneno.connectedsystems.templateframework;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.torneno.connectedsystems.contracts.DateLocalizer;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.services.ConnectedSystemTemplateLogoProvider;
import com.torneno.connectedsystems.templateframework.templates.HttpConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.OpenApiConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.aws.aml.AmazonMachineLearningClientFactory;
import com.torneno.connectedsystems.templateframework.templates.aws.aml.AmlConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.aws.aml.AmlConnectionTester;
import com.torneno.connectedsystems.templateframework.templates.azure.ml.luis.LuisClient;
import com.torneno.connectedsystems.templateframework.templates.azure.ml.luis.LuisConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.google.nl.GoogleCloudNLTemplate;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;

import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemTemplatesSpringConfig {
    /**
     * Each toggle is read once, when its template bean method runs, so the Optional that method
     * returns keeps the value the toggle had at that moment.
     */
    @Autowired
    private ConnectedSystemFeatureToggles featureToggles;
    @Autowired
    private DateLocalizer dateLocalizer;

    @Bean
    public Optional<LegacyConnectedSystemTemplate> httpConnectedSystemTemplate() {
        // No toggle guards this template, so this Optional is never empty.
        return Optional.of(new HttpConnectedSystemTemplate());
    }

    @Bean
    public Optional<LegacyConnectedSystemTemplate> openApiConnectedSystemTemplate() {
        return ConnectedSystemTemplateSpringUtils.getOptionalTemplate(OpenApiConnectedSystemTemplate::new,
                featureToggles.isOpenApiEnabled());
    }

    @Bean
    public Optional<LegacyConnectedSystemTemplate> googleCloudNLTemplate() {
        return ConnectedSystemTemplateSpringUtils.getOptionalTemplate(GoogleCloudNLTemplate::new,
                featureToggles.isGoogleNLEnabled());
    }

    /**
     * Spring supplies both parameters from the beans declared below; the lambda captures them, and
     * the template is constructed only if isAmlEnabled returns true.
     */
    @Bean
    public Optional<LegacyConnectedSystemTemplate> amlConnectedSystemTemplate(
            AmazonMachineLearningClientFactory amazonMachineLearningClientFactory,
            AmlConnectionTester amlConnectionTester) {
        return ConnectedSystemTemplateSpringUtils.getOptionalTemplate(() ->
                new AmlConnectedSystemTemplate(amazonMachineLearningClientFactory, amlConnectionTester, dateLocalizer),
        featureToggles.isAmlEnabled());
    }

    @Bean
    public Optional<LegacyConnectedSystemTemplate> luisConnectedSystemTemplate() {
        // The template gets a function rather than a client, so it can build a LuisClient for
        // whatever ProxyConfigurationData it passes in.
        return ConnectedSystemTemplateSpringUtils.getOptionalTemplate(() ->
                new LuisConnectedSystemTemplate(luisClientFactory()), featureToggles.isLuisEnabled());
    }

    @Bean
    AmazonMachineLearningClientFactory amazonMachineLearningClientFactory() {
        return new AmazonMachineLearningClientFactory();
    }

    /**
     * The parameter is resolved to the amazonMachineLearningClientFactory bean, so the tester and
     * the AML template share one factory instance.
     */
    @Bean
    AmlConnectionTester testAmlConnection(AmazonMachineLearningClientFactory amazonMachineLearningClientFactory) {
        return new AmlConnectionTester(amazonMachineLearningClientFactory);
    }

    private Function<ProxyConfigurationData, LuisClient> luisClientFactory() {
        // Each call of the returned function builds a new CstfHttpClient, and from it a new
        // LuisClient, around the proxy settings it is given.
        return proxyConfig -> new LuisClient(getCstfHttpClient(proxyConfig));
    }

    private CstfHttpClient getCstfHttpClient(ProxyConfigurationData proxyConfigurationData) {
        return new CstfHttpClient(proxyConfigurationData);
    }

    /**
     * The logo provider takes no dependencies and is built unconditionally.
     */
    @Bean
    public ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider(){
        return new ConnectedSystemTemplateLogoProvider();
    }
}
