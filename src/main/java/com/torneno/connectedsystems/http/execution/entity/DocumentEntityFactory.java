/*
 * Builds the request body when the parameter converter reports that the body is a single document.
 * getEntitySupplier returns a lambda, so the document is looked up and downloaded only when get is
 * called. For diagnostics, the entity holds localized placeholder text naming the document and its
 * size instead of its content. Otherwise it streams the file with its exact length and logs that
 * length as a product metric.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.TalsatraStorageException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;

/**
 * Creates Entities for Request Bodies containing a singular Document.
 *
 * This will also log product metrics for Document sizes.
 */
public class DocumentEntityFactory implements HttpEntityFactory {
  private final DocumentParsingHelper documentParsingHelper;
  private final HttpRequestParameterConverter parameterConverter;

  public DocumentEntityFactory(DocumentParsingHelper documentParsingHelper,
      HttpRequestParameterConverter parameterConverter) {
    this.documentParsingHelper = documentParsingHelper;
    this.parameterConverter = parameterConverter;
  }

  @Override
  public boolean accept(Dictionary parameters, String mimeType) {
    return parameterConverter.isBodyDocument(parameters);
  }

  @Override
  public HttpEntitySupplier getEntitySupplier(Dictionary parameters, String mimeType, boolean forDiagnostics) {
    return () -> buildEntity(parameters, mimeType, forDiagnostics);
  }

  private HttpEntity buildEntity(Dictionary parameters, String mimeType, boolean forDiagnostics)
      throws TalsatraException {
    // The document reference in the body parameters supplies the id, cast to Long;
    // downloadDocument throws InvalidContentException when the content service returns nothing.
    Long id = (Long) parameterConverter.retrieveDocumentBody(parameters).getDocument().getId();
    Document document = documentParsingHelper.downloadDocument(id);

    ContentType contentType = ContentType.parse(mimeType);

    File file;
    // Storage failures are rethrown as InvalidContentException, so callers see one content error
    // for an unreadable document.
    try {
      file = document.accessAsReadOnlyFile();
    } catch (TalsatraStorageException e) {
      throw new InvalidContentException(e);
    }

    // The diagnostic path needs only the display name and file.length(), so the file is never
    // opened here.
    if (forDiagnostics) {
      return EntityBuilder.create()
          .setText(documentParsingHelper.getBinaryContentDiagnosticsText(document.getDisplayName(), file.length()))
          .setContentType(ContentType.parse(mimeType))
          .build();
    } else {
      try {
        // The stream opened here passes to the entity, and the known length sets a fixed body size
        // for the request.
        HttpEntity documentEntity = new InputStreamEntity(new FileInputStream(file), file.length(), contentType);
        // The size metric is logged only after the file has opened; a failed open throws first.
        HttpIntegrationProductMetricsLogger.logIntegrationDocumentSize(file.length());
        return documentEntity;
      } catch (FileNotFoundException ex) {
        throw new InvalidContentException(ex);
      }
    }
  }
}
