/*
 * Turns a serialized JSON or XML body that contains document marker tokens into one streamed
 * entity. In it, each marker is replaced by the referenced document encoded as base64, or by
 * placeholder text for diagnostics. scanStreamForDocuments walks the markers in order and chains
 * text and document streams while it fills a StreamContext. generateEntity then appends the
 * trailing text and uses the byte count gathered in that context as the entity length. A marker
 * count or total document size over its limit closes the streams built so far and throws. A body
 * without markers becomes a plain string entity.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.exception.RequestStreamTooLargeException;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.TalsatraStorageException;
import com.torneno.suiteapi.common.exceptions.TooManyDocumentsException;
import com.torneno.suiteapi.knowledge.Document;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.log4j.Logger;

public class EntitySerializerHelper {
  private final DocumentParsingHelper documentParsingHelper;
  private final HttpRequestParameterConverter parameterConverter;
  private final StringEntityFactory stringEntityFactory;

  private final static Logger LOG = Logger.getLogger(EntitySerializerHelper.class);
  /**
   * A marker is the context's token, this delimiter and a decimal id; token T with document 42
   * appears as T###42.
   */
  private static final String MARKER_ID_DELIMITER = "###";
  /**
   * 78643200 bytes is 75 × 1024 × 1024; its base64 form is 78643200 / 3 × 4 = 104857600 bytes,
   * which is 100 × 1024 × 1024.
   */
  public static final int MAX_DOC_SIZE = 78643200;
  /**
   * The count is checked after incrementing, so the 1001st marker throws
   * TooManyDocumentsException.
   */
  private static final int MAX_NUMBER_OF_DOCUMENTS_ALLOWED = 1000;

  public EntitySerializerHelper(DocumentParsingHelper documentParsingHelper, HttpRequestParameterConverter parameterConverter,
      StringEntityFactory stringEntityFactory) {
    this.documentParsingHelper = documentParsingHelper;
    this.parameterConverter = parameterConverter;
    this.stringEntityFactory = stringEntityFactory;
  }

  /**
   * Mutable state shared by scanStreamForDocuments and generateEntity: previousMatchIndex is the
   * character offset just past the last marker, streamLength is the byte length of the whole
   * entity, and docOnlyStreamLength is the total checked against MAX_DOC_SIZE.
   */
  public static class StreamContext {
    public int previousMatchIndex = 0;
    public int streamLength = 0;
    public int foundDocuments = 0;
    public int docOnlyStreamLength = 0;
  }

  public static final class EntityData {
    public final Dictionary parameters;
    public final String mimeType;
    public final boolean forDiagnostics;
    public final ContextAdapter contextAdapter;
    public final String body;

    public EntityData(Dictionary parameters, String mimeType, boolean forDiagnostics, ContextAdapter contextAdapter, String body) {
      this.parameters = parameters;
      this.mimeType = mimeType;
      this.forDiagnostics = forDiagnostics;
      this.contextAdapter = contextAdapter;
      this.body = body;
    }
  }

  /**
   * Splits the body at each document marker token and builds a stream of the text between markers
   * interleaved with the base64-encoded documents (or placeholder text for diagnostics).
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The location of the file read into outputFile does not come from user input")
  InputStream scanStreamForDocuments(EntityData entityData, StreamContext streamContext) throws IOException, TalsatraException {
    // Used only as a metric label, with spaces and slashes turned into underscores, so
    // "application/json" becomes "application_json".
    String contentType = parameterConverter
        .retrieveAndCalculateContentType(entityData.parameters).replaceAll("[ /]", "_");
    // An empty starting stream lets the first combine step work like every later one.
    InputStream runningStream = new ByteArrayInputStream(new byte[0]);

    String documentPattern = entityData.contextAdapter.getDocumentMarkerToken() + MARKER_ID_DELIMITER + "([0-9]+)";
    Pattern pattern = Pattern.compile(documentPattern);
    Matcher documentMatcher = pattern.matcher(entityData.body);
    while (documentMatcher.find()) {
      streamContext.foundDocuments++;
      if (streamContext.foundDocuments > MAX_NUMBER_OF_DOCUMENTS_ALLOWED) {
        HttpIntegrationProductMetricsLogger.logIntegrationSendBase64DocSizeLimitExceeded(contentType);
        runningStream.close();
        throw new TooManyDocumentsException();
      }

      // The body text before this marker is counted in UTF-8 bytes, not characters, because the
      // entity length is a byte count; "é" is one character but two bytes.
      String stringToDocumentToken = entityData.body.substring(streamContext.previousMatchIndex, documentMatcher.start());
      streamContext.streamLength += stringToDocumentToken.getBytes(Consts.UTF_8).length;
      InputStream textStream = new ByteArrayInputStream(stringToDocumentToken.getBytes(Consts.UTF_8));

      Document document = documentParsingHelper.downloadDocument(Long.parseLong(documentMatcher.group(1)));
      InputStream documentStream = null;
      try {
        File documentFile = document.accessAsReadOnlyFile();
        long documentSize = documentFile.length();
        // In diagnostics the placeholder bytes count toward both totals, so the size limit applies
        // to the placeholder text, not to the file.
        if (entityData.forDiagnostics) {
          byte[] bytes = documentParsingHelper.getBase64ContentDiagnosticsText(document.getDisplayName(), documentSize).getBytes(Consts.UTF_8);
          streamContext.streamLength += bytes.length;
          streamContext.docOnlyStreamLength += bytes.length;
          documentStream = new ByteArrayInputStream(bytes);
        } else {
          // Size after base64 encoding of the file; a 10-byte file gives 16, which is what the
          // encoded stream below yields.
          long fileSize = getFileSizeAsBase64(documentSize);
          HttpIntegrationProductMetricsLogger.logIntegrationSendBase64DocSizeKB(contentType, fileSize);
          streamContext.streamLength += fileSize;
          // The raw file size, not its base64 size, counts toward MAX_DOC_SIZE.
          streamContext.docOnlyStreamLength += documentSize;
          // Base64InputStream in encoding mode with line length 0 emits no line breaks, so its
          // output length equals getFileSizeAsBase64.
          documentStream = new Base64InputStream(Files.newInputStream(documentFile.toPath()), true, 0, new byte[0]);
        }
      } catch (TalsatraStorageException e) {
        LOG.error("Failed to find document", e);
        runningStream.close();
        throw new IOException("Failed to find document", e);
      }

      // The check runs after the current document is added, so the document that crosses the limit
      // triggers it and its own stream is closed along with the chain.
      if (streamContext.docOnlyStreamLength > MAX_DOC_SIZE) {
        HttpIntegrationProductMetricsLogger.logIntegrationSendBase64DocSizeLimitExceeded(contentType);
        runningStream.close();
        documentStream.close();
        throw new RequestStreamTooLargeException("The total size of the documents cannot exceed 100MB");
      }

      // Text before the marker is chained first, then the document, keeping the body's order.
      runningStream = combineInputStreams(runningStream, textStream, documentStream);

      streamContext.previousMatchIndex = documentMatcher.end();
    }

    // Count and total-size metrics are logged only for real sends that found at least one marker.
    if (streamContext.foundDocuments > 0 && !entityData.forDiagnostics) {
      HttpIntegrationProductMetricsLogger.logIntegrationSendBase64NumberOfDocs(contentType, streamContext.foundDocuments);
      HttpIntegrationProductMetricsLogger.logIntegrationSendBase64SumOfDocSizesPerRequestKB(contentType, streamContext.docOnlyStreamLength);
    }

    return runningStream;
  }

  Optional<HttpEntity> generateEntity(Dictionary parameters, String mimeType, boolean forDiagnostics, ContextAdapter contextAdapter,
      String jsonBody) throws IOException, TalsatraException {
    StreamContext streamContext = new StreamContext();

    EntityData entityData = new EntityData(parameters, mimeType, forDiagnostics, contextAdapter, jsonBody);

    InputStream runningStream = scanStreamForDocuments(entityData, streamContext);

    // With no markers, the body goes out unchanged as a string entity built by the string entity
    // factory.
    if (streamContext.foundDocuments == 0) {
      return Optional.of(stringEntityFactory.buildEntity(entityData.body, entityData.mimeType));
    } else if (streamContext.foundDocuments > entityData.contextAdapter.getNumberOfSerializedDocuments()) {
      runningStream.close();
      return Optional.empty();
    }

    // Text after the last marker.
    String substringWithQuotes = entityData.body.substring(streamContext.previousMatchIndex);
    // The text after the last marker is added to the byte count too, so the declared length
    // matches every byte the chained stream yields.
    streamContext.streamLength += substringWithQuotes.getBytes(Consts.UTF_8).length;
    InputStream finalSubstringStream = new ByteArrayInputStream(substringWithQuotes.getBytes(Consts.UTF_8));

    // The entity's declared length is streamContext.streamLength, the sum of the text bytes and
    // each document's encoded or placeholder size.
    InputStreamEntity entity = new InputStreamEntity(combineInputStreams(runningStream, finalSubstringStream), streamContext.streamLength);
    entity.setContentType(ContentType.create(entityData.mimeType, Consts.UTF_8).toString());
    return Optional.of(entity);
  }

  /**
   * reduce folds left, so a, b, c become ((empty + a) + b) + c as nested SequenceInputStreams read
   * in argument order.
   */
  private InputStream combineInputStreams(InputStream ... streams) {
    return Arrays.stream(streams).reduce(new ByteArrayInputStream(new byte[0]), SequenceInputStream::new);
  }

  private long getFileSizeAsBase64(long sizeInBytes) {
    // Base64 with padding: the byte count is rounded up to a multiple of 3, then times 4/3; 0
    // gives 0, 3 gives 4, 4 gives 8.
    return (((sizeInBytes + 2) / 3) * 4);
  }
}
