/*
 * Defines the language-detection integration. getConfiguration describes the single required input
 * field and flags an invalid connected system, while execute parses both configurations and hands
 * them to DetectRequestExecutor. Labels and validation errors both use the designer locale. The
 * two constructors differ only in whether the executor and the localizer factory are passed in or
 * built with defaults.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.google.shared.GSAConfiguration;
import com.torneno.connectedsystems.templates.googletranslate.DetectConfigurationLocalizer;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class DetectIntegration extends SimpleIntegrationTemplate {

    private final DetectRequestExecutor detectRequestExecutor;
    private final Function<Locale, DetectConfigurationLocalizer> localizerFactory;

    /**
     * Matches the key TranslateConfiguration.from reads its input text from.
     */
    static final String INPUT_KEY = "inputKey";

    @VisibleForTesting
    public DetectIntegration(DetectRequestExecutor detectRequestExecutor,
                             Function<Locale, DetectConfigurationLocalizer> localizerFactory) {
        this.detectRequestExecutor = detectRequestExecutor;
        this.localizerFactory = localizerFactory;
    }

    /**
     * DetectConfigurationLocalizer::new also serves as the Function<Locale, Localizer> that the
     * executor needs, so that type is a Localizer as well.
     */
    public DetectIntegration() {
        this.detectRequestExecutor = new DetectRequestExecutor(DetectConfigurationLocalizer::new);
        this.localizerFactory = DetectConfigurationLocalizer::new;
    }

    @Override
    protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                   SimpleConfiguration connectedSystemConfiguration,
                                                   PropertyPath updatedProperty,
                                                   ExecutionContext executionContext) {
        DetectConfigurationLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

        GSAConfiguration gsaConfiguration = GSAConfiguration.from(connectedSystemConfiguration);
        // When the connected-system settings fail validation, one localized error is set on the
        // configuration; otherwise the error list set on it is empty.
        boolean validConfiguration = gsaConfiguration.isValid();

        List<String> errors = validConfiguration ? Collections.emptyList() :
                Collections.singletonList(localizer.getText(
                        "integration.validationError.connectedSystemRequired"));

        // The cast applies to the result of the whole chain, not to textProperty alone, so build
        // is called on the text property builder after the label, required and expressionable
        // flags are set.
        return integrationConfiguration
                .setProperties(new PropertyDescriptor[]{((TextPropertyDescriptor.TextPropertyDescriptorBuilder) textProperty(INPUT_KEY)
                        .label(localizer.getLabel(INPUT_KEY))
                        .isRequired(true)
                        .isExpressionable(true))
                        .build()})
                .setErrors(errors);
    }

    @Override
    protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
                                          SimpleConfiguration connectedSystemConfiguration,
                                          ExecutionContext executionContext) {

        // Settings are parsed on every call rather than kept, so each run uses the current
        // connected-system and integration values.
        GSAConfiguration gsaConfig = GSAConfiguration.from(connectedSystemConfiguration);
        DetectConfiguration detectConfiguration = DetectConfiguration.from(integrationConfiguration);

        return detectRequestExecutor.executeTranslateApiRequest(gsaConfig, executionContext, detectConfiguration);
    }

}
