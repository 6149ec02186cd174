/*
 * Specializes AbstractRequestExecutor for text translation by supplying three hooks: building the
 * request diagnostic tab, making the translate call, and building the response diagnostic tab.
 * Both tab hooks delegate to one DiagnosticTabFactory owned by each executor. The single-argument
 * constructor supplies a new TranslateFactory as the default.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.google.shared.GSAConfiguration;
import com.torneno.connectedsystems.templates.googletranslate.DiagnosticTabFactory;
import com.torneno.connectedsystems.templates.googletranslate.TranslateFactory;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.Translation;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class TranslateRequestExecutor extends AbstractRequestExecutor<TranslateConfiguration, Translation> {
    public static final String TRANSLATED_TEXT_KEY = "translatedText";
    public static final String SOURCE_LANGUAGE_KEY = "sourceLanguage";
    public static final String MODEL_KEY = "model";

    private final DiagnosticTabFactory diagnosticTabFactory = new DiagnosticTabFactory();

    public TranslateRequestExecutor(Function<Locale, Localizer> localizerFactory) {
        this(new TranslateFactory(), localizerFactory);
    }

    @VisibleForTesting
    public TranslateRequestExecutor(TranslateFactory translateFactory, Function<Locale, Localizer> localizerFactory) {
        super(translateFactory, localizerFactory);
    }

    @Override
    protected Map<String, Object> createRequestTab(GSAConfiguration gsaConfig, TranslateConfiguration configuration) throws IOException {
        return diagnosticTabFactory.createRequestTab(gsaConfig, configuration);
    }

    @Override
    protected Translation executeRequest(Translate service, TranslateConfiguration configuration) {
        // The mapper turns the saved settings into client options. Converting with toArray(new
        // TranslateOption[0]) sizes the array to the list, so an empty list calls translate with
        // no options.
        List<Translate.TranslateOption> translateOptions = ConfigToTranslationOptionsMapper.mapConfigToTranslateOptions(configuration);

        // The configured text is passed unchanged, and the Translation returned by the client
        // becomes this hook's result.
        return service.translate(
                configuration.getText(),
                translateOptions.toArray(new Translate.TranslateOption[0]));
    }

    @Override
    protected Map<String, Object> createResponseTab(String responseJson) {
        return diagnosticTabFactory.createResponseTab(responseJson);
    }
}
