/*
 * Downloads the current version of a document by id and builds the localized text that stands in
 * for document content in diagnostics. The two instance getters pick the binary or the base64
 * bundle key and take the locale from the current service context. The static method then formats
 * the display name and a size in binary units into that bundle message. Entity factories in this
 * package call these methods when they build request bodies.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.fn.text.ToBinaryUnitsTalsatraInternal;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Downloads documents referenced by request bodies and builds the localized placeholder text
 * shown in diagnostics in place of document content.
 */
public class DocumentParsingHelper {
  protected final LegacyServiceProvider legacyServiceProvider;
  protected final ServiceContextProvider serviceContextProvider;

  /**
   * Base name of the resource bundle that holds both placeholder keys below.
   */
  public static final String TEXT_BUNDLE = "text.java.com.torneno.integrationdesigner.execution.entity.DocumentParsingFactoryBase";
  public static final String BASE64_CONTENT_DIAGNOSTICS_KEY = "requestTab.base64ContentPlaceholder";
  public static final String BINARY_CONTENT_DIAGNOSTICS_KEY = "requestTab.binaryContentPlaceholder";

  public DocumentParsingHelper(final LegacyServiceProvider legacyServiceProvider,
                               final ServiceContextProvider serviceContextProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.serviceContextProvider = serviceContextProvider;
  }

  /**
   * bytes is a double, so a file length passed as a long widens to it implicitly.
   */
  public String getBinaryContentDiagnosticsText(String displayName, double bytes) {
    Locale locale = serviceContextProvider.get().getLocale();
    return getDocumentContentDiagnosticsText(locale, displayName, bytes, BINARY_CONTENT_DIAGNOSTICS_KEY);
  }

  public String getBase64ContentDiagnosticsText(String displayName, double bytes) {
    Locale locale = serviceContextProvider.get().getLocale();
    return getDocumentContentDiagnosticsText(locale, displayName, bytes, BASE64_CONTENT_DIAGNOSTICS_KEY);
  }

  public static String getDocumentContentDiagnosticsText(Locale locale, String displayName, double bytes, String bundleKey) {
    // ResourceBundle.getBundle falls back to less specific locales and throws
    // MissingResourceException when no bundle matches.
    ResourceBundle resourceBundle = ResourceBundle.getBundle(TEXT_BUNDLE, locale);
    // The arguments go to BundleUtils.getText in this order: the display name, then the size
    // converted to binary units for the same locale.
    String[] resourceParameters = {displayName,
        ToBinaryUnitsTalsatraInternal.toBinaryUnits(bytes, locale, EvaluationEnvironment.getPreparedBundle())};

    return BundleUtils.getText(resourceBundle, bundleKey, resourceParameters);
  }
  
  protected Document downloadDocument(Long id) throws InvalidContentException, InvalidVersionException, PrivilegeException {

    // Asks the content service for the current version of the document with this id.
    final Document[] docs = legacyServiceProvider.getContentService().download(id, Content.VERSION_CURRENT, false);
    // A null or empty result becomes InvalidContentException; otherwise only the first returned
    // document is used.
    if (docs == null || docs.length == 0) {
      throw new InvalidContentException();
    }

    return docs[0];
  }
}
