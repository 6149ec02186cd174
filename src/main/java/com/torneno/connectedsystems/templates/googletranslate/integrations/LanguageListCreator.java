package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.google.shared.GSAConfiguration;
import com.torneno.connectedsystems.templates.googletranslate.ExceptionMapper;
import com.torneno.connectedsystems.templates.googletranslate.GoogleTranslateLocalizer;
import com.torneno.connectedsystems.templates.googletranslate.TranslateFactory;
import com.google.cloud.translate.Language;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateException;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Class that provides the ability to retrieve the list of supported languages
 * as {@link Choice}s.
 */
public class LanguageListCreator {
    private final TranslateFactory translateFactory;
    private final Function<Locale, Localizer> localizerFactory;

    @VisibleForTesting
    public LanguageListCreator(TranslateFactory translateFactory,
                               Function<Locale, Localizer> localizerFactory) {
        this.translateFactory = translateFactory;
        this.localizerFactory = localizerFactory;
    }


    /**
     * Production defaults are a new TranslateFactory and GoogleTranslateLocalizer for messages.
     */
    public LanguageListCreator() {
        this.translateFactory = new TranslateFactory();
        this.localizerFactory = GoogleTranslateLocalizer::new;
    }

    /**
     * Retrieves a list of the possible languages. <br>
     * If an error occurs it returns a {@link ListLanguageResult} with
     * the error messages set and the languages choices set to an empty list
     *
     * @param gsaConfiguration the {@link GSAConfiguration} used to create the translate service
     * @param executionContext The {@link ExecutionContext} for the current type
     *                         being managed
     * @return a {@link ListLanguageResult}
     */
    public ListLanguageResult listSupportedLanguages(GSAConfiguration gsaConfiguration, ExecutionContext executionContext) {
        // Failures never propagate. IO, service and argument errors all become an error result
        // with an empty choice list.
        try {
            Translate translate = translateFactory.createTranslateService(gsaConfiguration, executionContext.getProxyConfigurationData());
            List<Language> languages = translate.listSupportedLanguages();
            List<Choice> choices = new ArrayList<>();
            // Each language becomes a choice that shows its name and stores its code. The order
            // follows the list returned by the service.
            for (Language language : languages) {
                choices.add(Choice.builder()
                        .name(language.getName())
                        .value(language.getCode())
                        .build());
            }
            return ListLanguageResult.createSuccess(choices);
        } catch (IOException | TranslateException | IllegalArgumentException e) {
            // The message is localized for the designer locale. Only its text is kept; the other
            // IntegrationError details are dropped.
            Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
            IntegrationError integrationError = new ExceptionMapper(localizer).mapException(e);
            return ListLanguageResult.createError(integrationError.getMessage());
        }

    }
}
