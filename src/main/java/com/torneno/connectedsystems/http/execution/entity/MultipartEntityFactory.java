/*
 * Builds a multipart/form-data body from the form parts returned by the parameter converter, using
 * a fixed boundary and UTF-8. Document parts are downloaded, then either attached as files for
 * execution or replaced by a short descriptive text for diagnostics. Text parts are added as text
 * bodies, and the diagnostic copy stops once the text reaches 10240 bytes. Both paths return the
 * UTF-8 byte count of all text parts, which buildEntity checks against the request size limit
 * before building; document bytes are not part of that count.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.connectedsystems.http.validator.HttpBodyValidator;
import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.TalsatraStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.EncodedDocument;
import com.torneno.type.cdt.HttpFormPart;

import java.io.File;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartEntityFactory implements HttpEntityFactory {

  /**
   * A fixed boundary keeps the encoded body the same across builds of the same parts, where the
   * builder would otherwise generate a random one.
   */
  public static final String MULTIPART_BOUNDARY = "TnQmfygKfP801A_kE1bGL-7YAFk_k6gl9";

  private final DocumentParsingHelper documentParsingHelper;
  private final HttpRequestParameterConverter parameterConverter;

  public MultipartEntityFactory(DocumentParsingHelper documentParsingHelper,
                                HttpRequestParameterConverter parameterConverter) {
    this.documentParsingHelper = documentParsingHelper;
    this.parameterConverter = parameterConverter;
  }

  @Override
  public boolean accept(Dictionary parameters, String mimeType) {
    // Only the MIME type decides; the parameters are not inspected.
    return mimeType.equals(HttpContentTypeChoices.MULTIPART_FORM_DATA.value());
  }

  @Override
  public HttpEntitySupplier getEntitySupplier(Dictionary parameters, String mimeType, boolean forDiagnostics) {
    return () -> buildEntity(parameters, forDiagnostics);
  }

  private HttpEntity buildEntity(Dictionary parameters, boolean forDiagnostics)
      throws TalsatraException {
    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

    multipartEntityBuilder.setBoundary(MULTIPART_BOUNDARY);
    multipartEntityBuilder.setCharset(Consts.UTF_8);

    List<HttpFormPart> formParts = parameterConverter.retrieveMultipartBody(parameters);

    // Both branches add parts to the shared builder as a side effect and return the text size, so
    // the size check runs only after every document part has been downloaded and added.
    int bodySizeToValidate = forDiagnostics
        ? addFormPartsForDiagnostics(multipartEntityBuilder, formParts)
        : addFormPartsForExecution(multipartEntityBuilder, formParts);
    HttpBodyValidator.validateBodySizeLimit(bodySizeToValidate, HttpCommunicationDirection.REQUEST);
    return multipartEntityBuilder.build();
  }

  /**
   * Truncates text multipart form bodies so that the text shown for diagnostics stays within 10240 bytes.
   * Returns the full size of the text parts for validation.
   */
  private int addFormPartsForDiagnostics(MultipartEntityBuilder multipartEntityBuilder, List<HttpFormPart> formParts)
      throws InvalidContentException,
             InvalidVersionException,
             PrivilegeException {
    // bodySizeToValidate sums every text part, while bodySizeToTruncate sums only the text already
    // placed in the diagnostic body and drives the cutoff.
    int bodySizeToValidate = 0;
    int bodySizeToTruncate = 0;
    boolean addToDiagnostic = true;

    for (HttpFormPart formPart : formParts) {
      String partMimeType = formPart.getContentType();
      if (partContainsDocument(formPart)) {
        addDocumentPartForDiagnostics(multipartEntityBuilder, formPart, partMimeType);
      } else {
        String textValue = formPart.getTextValue();
        int textLength = textValue.getBytes(Consts.UTF_8).length;
        bodySizeToValidate += textLength;
        // Example: with 10000 bytes already added and a 500-byte part, 10500 > 10240, so that part
        // is cut to 240 bytes. Later text parts are then left out of the diagnostic body but still
        // counted for validation, and later document parts are still added.
        if (addToDiagnostic && bodySizeToTruncate + textLength > 10240) {
          int cutoff = 10240 - bodySizeToTruncate;
          addTextPart(multipartEntityBuilder, formPart, partMimeType,
              truncateToUtf8Bytes(textValue, cutoff));
          addToDiagnostic = false;
        } else if (addToDiagnostic) {
          addTextPart(multipartEntityBuilder, formPart, partMimeType, textValue);
          bodySizeToTruncate += textLength;
        }
      }
    }
    return bodySizeToValidate;
  }

  private int addFormPartsForExecution(MultipartEntityBuilder multipartEntityBuilder, List<HttpFormPart> formParts)
      throws InvalidContentException,
             InvalidVersionException,
             PrivilegeException {

    int bodySizeToValidate = 0;
    for (HttpFormPart formPart : formParts) {
      String partMimeType = formPart.getContentType();
      if (partContainsDocument(formPart)) {
        addDocumentPartForExecution(multipartEntityBuilder, formPart, partMimeType);
      } else {
        addTextPart(multipartEntityBuilder, formPart, partMimeType, formPart.getTextValue());
        bodySizeToValidate += formPart.getTextValue().getBytes(Consts.UTF_8).length;
      }
    }
    return bodySizeToValidate;
  }

  private static String truncateToUtf8Bytes(String text, int maxBytes) {
    int bytes = 0;
    int i = 0;
    while (i < text.length()) {
      int cp = text.codePointAt(i);
      // The UTF-8 length of one code point is one byte below 0x80, two below 0x800, three below
      // 0x10000 and four otherwise. Example: "aé" with maxBytes 2 keeps "a", since é needs two
      // bytes and 1 + 2 > 2.
      int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
      if (bytes + len > maxBytes) {
        break;
      }
      bytes += len;
      // Advancing by charCount steps over both halves of a surrogate pair, so the cut never falls
      // inside a pair.
      i += Character.charCount(cp);
    }
    return text.substring(0, i);
  }

  private void addTextPart(MultipartEntityBuilder multipartEntityBuilder, HttpFormPart formPart,
                           String partMimeType, String textValue) {
    // Each text part keeps its own MIME type, with UTF-8 set as the charset.
    multipartEntityBuilder.addTextBody(formPart.getName(),
                                       textValue,
                                       ContentType.create(partMimeType, Consts.UTF_8));
  }

  private void addDocumentPartForExecution(MultipartEntityBuilder multipartEntityBuilder, HttpFormPart formPart,
                                           String partMimeType)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    // The Long cast matches the one in partContainsDocument, which has already checked this part
    // before this method is called.
    Document document = documentParsingHelper.downloadDocument((Long) formPart.getDocumentValue().getDocument().getId());

    try {
      File file = document.accessAsReadOnlyFile();

      FileBody fileBody = new FileBody(
          file, ContentType.parse(partMimeType), document.getDisplayName());
      FormBodyPart bodyPart = FormBodyPartBuilder.create()
          .setName(formPart.getName())
          .setBody(fileBody)
          .build();
      multipartEntityBuilder.addPart(bodyPart);
      // Only the file's length is logged; it is not added to the size that buildEntity validates.
      HttpIntegrationProductMetricsLogger.logIntegrationMultipartDocumentSize(file.length());
    } catch (TalsatraStorageException e) {
      throw new InvalidContentException(e);
    }
  }

  private void addDocumentPartForDiagnostics(MultipartEntityBuilder multipartEntityBuilder, HttpFormPart formPart,
                                             String partMimeType)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    Document document = documentParsingHelper.downloadDocument((Long) formPart.getDocumentValue().getDocument().getId());

    File file;
    try {
      file = document.accessAsReadOnlyFile();
    } catch (TalsatraStorageException e) {
      throw new InvalidContentException(e);
    }

    // The file is opened only to read its length; the part carries the helper's descriptive text
    // instead of the document bytes.
    StringBody documentDiagnosticsBody = new StringBody(
        documentParsingHelper.getBinaryContentDiagnosticsText(document.getDisplayName(), file.length()),
        ContentType.parse(partMimeType)
    );
    FormBodyPart bodyPart = FormBodyPartBuilder.create()
        .setName(formPart.getName())
        .setBody(documentDiagnosticsBody)
        .setField("Content-Disposition",
                  "form-data; name=\"" + formPart.getName() + "\"; filename=\"" + document.getDisplayName() + "\"")
        .setField("Content-Type", partMimeType)
        .setField("Content-Transfer-Encoding", "binary")
        .build();
    multipartEntityBuilder.addPart(bodyPart);
  }

  private boolean partContainsDocument(HttpFormPart formPart) {
    EncodedDocument encodedDocument = formPart.getDocumentValue();
    // A part counts as a document only when it has a non-null document whose id is not
    // Long.MIN_VALUE; every other part is handled as text through getTextValue.
    return encodedDocument != null
        && encodedDocument.getDocument() != null
        && ((Long) encodedDocument.getDocument().getId()).longValue() != Long.MIN_VALUE;
  }
}
