/*
 * Supplies the language-detection step for AbstractRequestExecutor: the typed request is a
 * DetectConfiguration, the call is the service's detect on its text, and the result is a
 * Detection. Both diagnostic tabs come from one DiagnosticTabFactory created per executor. The
 * request tab receives the connected-system settings with the configuration, and the response tab
 * receives the Detection's JSON.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.google.shared.GSAConfiguration;
import com.torneno.connectedsystems.templates.googletranslate.DiagnosticTabFactory;
import com.torneno.connectedsystems.templates.googletranslate.TranslateFactory;
import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class DetectRequestExecutor extends AbstractRequestExecutor<DetectConfiguration, Detection> {

    private final DiagnosticTabFactory diagnosticTabFactory;

    public DetectRequestExecutor(Function<Locale, Localizer> localizerFactory) {
        // The default path builds a fresh TranslateFactory, and the other constructor lets tests
        // pass their own.
        this(new TranslateFactory(), localizerFactory);
    }

    @VisibleForTesting
    public DetectRequestExecutor(TranslateFactory translateFactory,
                                 Function<Locale, Localizer> localizerFactory) {
        super(translateFactory, localizerFactory);
        this.diagnosticTabFactory = new DiagnosticTabFactory();
    }

    @Override
    protected Map<String, Object> createRequestTab(GSAConfiguration gsaConfig, DetectConfiguration configuration) throws IOException {
        return diagnosticTabFactory.createRequestTab(gsaConfig, configuration);
    }

    @Override
    protected Detection executeRequest(Translate translateService, DetectConfiguration configuration) throws IOException {
        // A TranslateException or IllegalArgumentException thrown by detect is caught by the base
        // class and mapped to an error response.
        return translateService.detect(configuration.getText());
    }

    @Override
    protected Map<String, Object> createResponseTab(String responseJson) throws IOException {
        return diagnosticTabFactory.createResponseTab(responseJson);
    }
}
