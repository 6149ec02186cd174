/*
 * Checks that a service-account configuration can reach Google Translate by performing one real
 * sample translation. Both entry points share testGoogleTranslateConnection; verifyConnection
 * first rejects an invalid configuration without any network call. Failures are mapped through
 * ExceptionMapper, using a localizer for the designer's locale, and are flattened into a single
 * error text.
 */
package com.torneno.connectedsystems.templates.googletranslate;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.google.shared.ConnectionTester;
import com.talsatra.google.shared.GSAConfiguration;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateException;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Function;

public class GoogleTranslateConnectionTester implements ConnectionTester {

  private final TranslateFactory translateFactory;

  /**
   * Creates a localizer for a given locale; it is applied only when an error text is needed.
   */
  private Function<Locale, Localizer> localizerFactory;

  public GoogleTranslateConnectionTester() {
    // Defaults to a fresh TranslateFactory and to GoogleTranslateLocalizer for the localized
    // texts.
    this(new TranslateFactory(), GoogleTranslateLocalizer::new);
  }

  @VisibleForTesting
  public GoogleTranslateConnectionTester(TranslateFactory translateFactory, Function<Locale, Localizer> localizerFactory) {
    this.translateFactory = translateFactory;
    this.localizerFactory = localizerFactory;
  }

  @Override
  public TestConnectionResult testConnection(GSAConfiguration gsaConfiguration, ExecutionContext executionContext) {
    return testGoogleTranslateConnection(gsaConfiguration, executionContext);
  }

  @Override
  public TestConnectionResult verifyConnection(GSAConfiguration gsaConfiguration, ExecutionContext executionContext) {
    // An invalid configuration yields the localized connected-system-required error instead of a
    // network test.
    if (!gsaConfiguration.isValid()) {
      Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
      return TestConnectionResult.error(designerLocalizer.getText("integration.validationError.connectedSystemRequired"));
    }
    return testGoogleTranslateConnection(gsaConfiguration, executionContext);
  }

  private TestConnectionResult testGoogleTranslateConnection(GSAConfiguration gsaConfiguration, ExecutionContext executionContext) {

    try {
      Translate translate = translateFactory
          .createTranslateService(gsaConfiguration, executionContext.getProxyConfigurationData());
      //  Test connection to Google with a sample translation
      translate.translate("Hello, world!",
          Translate.TranslateOption.sourceLanguage("en"),
          Translate.TranslateOption.targetLanguage("ru"));
    } catch (IOException | TranslateException | IllegalArgumentException e) {
      Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
      ExceptionMapper exceptionMapper = new ExceptionMapper(designerLocalizer);
      IntegrationError error = exceptionMapper.mapException(e);
      return TestConnectionResult.error(constructTestConnectMessage(error));
    }
    return TestConnectionResult.success();
  }

  private String constructTestConnectMessage(IntegrationError integrationError) {
    // Puts title, message and the optional detail on separate lines; a null detail leaves just the
    // first two lines.
    StringBuilder titleAndMessage = new StringBuilder()
        .append(integrationError.getTitle())
        .append("\n")
        .append(integrationError.getMessage());
    if (integrationError.getDetail() != null) {
      titleAndMessage.append("\n").append(integrationError.getDetail());
    }
    return titleAndMessage.toString();
  }
}
