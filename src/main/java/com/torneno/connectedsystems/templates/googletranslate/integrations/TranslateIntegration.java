/*
 * Builds the designer form for a text-translation integration and, at run time, passes the saved
 * values to a request executor. getConfiguration turns the connected-system settings into a
 * GSAConfiguration. If those settings are valid it asks LanguageListCreator for the supported
 * languages; otherwise it builds an error result. That one result supplies the language dropdown
 * choices, every field's read-only flag and the form errors. execute rebuilds the settings from
 * both configurations and hands them to the TranslateRequestExecutor held in a final field.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.google.shared.GSAConfiguration;
import com.torneno.connectedsystems.templates.googletranslate.TranslateConfigurationLocalizer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class TranslateIntegration extends SimpleIntegrationTemplate {

    /**
     * These keys name the form fields and are also the keys passed to the localizer's getLabel,
     * getPlaceholder and similar lookups, so renaming one changes both the stored property and its
     * localized text.
     */
    static final String SOURCE_LANGUAGE_KEY = "sourceLanguage";
    static final String TARGET_LANGUAGE_KEY = "targetLanguage";
    static final String FORMAT_KEY = "format";
    static final String MODEL_KEY = "model";
    static final String INPUT_KEY = "inputKey";
    /**
     * Each model string is both the value stored by the model dropdown and the localizer text key
     * for that choice's display name.
     */
    public static final String NMT = "nmt";
    public static final String PBMT = "pbmt";

    private final LanguageListCreator languageListCreator;
    private final TranslateRequestExecutor translateRequestExecutor;

    /**
     * Lets callers supply their own language lister and executor instead of the default instances.
     */
    @VisibleForTesting
    public TranslateIntegration(LanguageListCreator languageListCreator, TranslateRequestExecutor translateRequestExecutor) {
        this.languageListCreator = languageListCreator;
        this.translateRequestExecutor = translateRequestExecutor;
    }

    /**
     * The executor receives a constructor reference as its Locale-to-Localizer factory, so it can
     * build a TranslateConfigurationLocalizer for whatever locale it is handed.
     */
    public TranslateIntegration() {
        this.languageListCreator = new LanguageListCreator();
        this.translateRequestExecutor = new TranslateRequestExecutor(TranslateConfigurationLocalizer::new);
    }

    @Override
    protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty, ExecutionContext executionContext) {
        // A new localizer is built on each call from the designer locale, so labels, placeholders
        // and error text follow the designer's language.
        TranslateConfigurationLocalizer localizer = new TranslateConfigurationLocalizer(executionContext.getDesignerLocale());
        GSAConfiguration gsaConfiguration = GSAConfiguration.from(connectedSystemConfiguration);

        ListLanguageResult listLanguageResult;

        // When the connected-system settings are invalid, no language listing is requested; an
        // error result carrying a localized message is used instead, so later steps handle both
        // failure paths the same way.
        boolean validConfiguration = gsaConfiguration.isValid();
        if(validConfiguration) {
            listLanguageResult = languageListCreator.listSupportedLanguages(gsaConfiguration, executionContext);
        } else {
            listLanguageResult = ListLanguageResult.createError(localizer.getText("integration.validationError.connectedSystemRequired"));
        }

        // Every field's isReadOnly follows listLanguageResult.isError(), so either an invalid
        // connected system or a failed language listing locks the whole form, and the same
        // result's errors are attached with setErrors. Only the input text and the target language
        // are marked required; the source language is not. The format choices are fixed to the
        // values "text" and "html" and do not come from the language listing.
        return integrationConfiguration
            .setProperties(
                    textProperty(INPUT_KEY)
                            .label(localizer.getLabel(INPUT_KEY))
                            .isRequired(true)
                            .isExpressionable(true)
                            .isReadOnly(listLanguageResult.isError()) // Disable this if the connected system configuration is invalid
                            .build(),
                    dropdownProperty(SOURCE_LANGUAGE_KEY, listLanguageResult.getLanguageChoices())
                            .label(localizer.getLabel(SOURCE_LANGUAGE_KEY))
                            .placeholder(localizer.getPlaceholder(SOURCE_LANGUAGE_KEY))
                            .isExpressionable(true)
                            .isReadOnly(listLanguageResult.isError()) // Disable this if the connected system configuration is invalid
                            .build(),
                    dropdownProperty(TARGET_LANGUAGE_KEY, listLanguageResult.getLanguageChoices())
                            .label(localizer.getLabel(TARGET_LANGUAGE_KEY))
                            .placeholder(localizer.getPlaceholder(TARGET_LANGUAGE_KEY))
                            .isExpressionable(true)
                            .isRequired(true)
                            .isReadOnly(listLanguageResult.isError()) // Disable this if the connected system configuration is invalid
                            .build(),
                    dropdownProperty(FORMAT_KEY, ImmutableList.of(
                            Choice.builder()
                                    .name(localizer.getText("translate.model.choice.plaintext"))
                                    .value("text")
                                    .build(),
                            Choice.builder()
                                    .name(localizer.getText("translate.model.choice.html"))
                                    .value("html")
                                    .build()
                            ))
                            .label(localizer.getLabel(FORMAT_KEY))
                            .placeholder(localizer.getPlaceholder(FORMAT_KEY))
                            .instructionText(localizer.getInstructions(FORMAT_KEY))
                            .isReadOnly(listLanguageResult.isError()) // Disable this if the connected system configuration is invalid
                            .build(),
                    dropdownProperty(MODEL_KEY, getModelChoices(localizer))
                            .label(localizer.getLabel(MODEL_KEY))
                            .description(localizer.getDescription(MODEL_KEY))
                            .instructionText(localizer.getInstructions(MODEL_KEY))
                            .placeholder(localizer.getPlaceholder(MODEL_KEY))
                            .isReadOnly(listLanguageResult.isError()) // Disable this if the connected system configuration is invalid
                            .build())
            .setErrors(listLanguageResult.getErrors());
    }

    /**
     * Builds a new mutable list on each call, with the display names localized and the stored
     * values fixed to the NMT and PBMT constants.
     */
    private List<Choice> getModelChoices(TranslateConfigurationLocalizer localizer) {
        return Lists.newArrayList(
                Choice.builder()
                        .name(localizer.getText(NMT))
                        .value(NMT)
                        .build(),
                Choice.builder()
                        .name(localizer.getText(PBMT))
                        .value(PBMT)
                        .build());

    }

    /**
     * Unlike getConfiguration, this method does not check whether the connected-system settings
     * are valid; it only converts both configurations and delegates.
     */
    @Override
    public IntegrationResponse execute(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
        GSAConfiguration gsaConfig = GSAConfiguration.from(connectedSystemConfiguration);
        TranslateConfiguration translateConfiguration = TranslateConfiguration.from(integrationConfiguration);

        return translateRequestExecutor.executeTranslateApiRequest(gsaConfig, executionContext, translateConfiguration);
    }
}
