/*
 * Sits in front of other JSON listeners and replaces each value whose path is listed in docTokens
 * with a custom value that refers to a stored document; every other event is relayed unchanged to
 * the listeners added through addListener. For a string at such a path, startValue opens a
 * document named by docTokens and the string's chunks go to the document writer. endValue then
 * closes the document and emits a transit-encoded DocRef carrying its id. The id is null when the
 * value was not a string or failed Base64 decoding. init must run before any events, because it
 * creates the encoder; cleanup publishes the writer config.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentTokens;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.documentwriting.CharacterDocumentWriter;
import com.torneno.documentwriting.DocumentWriterConfig;
import com.torneno.documentwriting.DocumentWriterSupplier;
import com.torneno.documentwriting.exceptions.Base64DecodingException;
import com.torneno.fromjson.json.Encoder;
import com.torneno.fromjson.json.TransitEncoder;
import com.torneno.streamingjson.AbstractPublisher;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonListenerNotifier;
import com.torneno.streamingjson.JsonType;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

/**
 * Published Results: DocumentWriterConfig config
 */
public class Base64DocumentListener extends AbstractPublisher implements JsonListener {
  /**
   * Decides which paths hold documents and supplies their file names.
   */
  private final DocumentTokens docTokens;
  private DocumentWriterConfig config;
  /**
   * Nesting depth inside the current document value. At 0, events are relayed; above 0, nested
   * events are swallowed until the matching endValue brings the depth back to 0.
   */
  private int inDocument;
  /**
   * Set when the current document value cannot yield a document; later chunks are then skipped and
   * the emitted reference carries a null id.
   */
  private boolean hasDecodingError;
  private CharacterDocumentWriter documentWriter;
  private JsonListenerNotifier notifier = new JsonListenerNotifier();
  private DiagnosticsOutputStream diagnosticsOutputStream;
  private Encoder encoder;
  /**
   * Registered with the TransitEncoder built in init, so that encode can serialize DocRef.
   */
  private static final Map<Class, WriteHandler<?, ?>> TRANSIT_WRITE_HANDLERS = ImmutableMap.of(
      DocRef.class, new DocRefWriteHandler()
  );

  public Base64DocumentListener(DocumentTokens docTokens, DocumentWriterConfig config,
      DiagnosticsOutputStream diagnosticsOutputStream, DocumentWriterSupplier documentWriterSupplier) {
    this.docTokens = docTokens;
    this.config = config;
    this.documentWriter = documentWriterSupplier.getCharacterDocWriter(config);
    this.diagnosticsOutputStream = diagnosticsOutputStream;
  }

  public void addListener(JsonListener listener) {
    notifier.addListener(listener);
  }

  @Override
  public void init() {
    notifier.init();
    encoder = new TransitEncoder(TRANSIT_WRITE_HANDLERS);
  }

  @Override
  public void startValue(String[] path, JsonType type) {
    if (inDocument == 0) {
      try {
        // Arrays at a document path are relayed as normal values. Their elements therefore arrive
        // at depth 0 and are each checked against docTokens on their own.
        if (!docTokens.containsPath(path) || type == JsonType.ARRAY) {
          notifier.startValue(path, type);
          return;
        }
        if (type == JsonType.STRING) {
          String filename = docTokens.getFilenameForPath(path);
          documentWriter.createDocument(filename);
          hasDecodingError = false;
        } else {
          // A non-string value at a document path, such as an object, cannot hold Base64, so it is
          // swallowed and reported with a null id.
          hasDecodingError = true;
        }
        // Downstream listeners see a CUSTOM value in place of the original value, whatever its
        // type.
        notifier.startValue(path, JsonType.CUSTOM);
        inDocument++;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      // Values nested inside a document value only move the depth counter.
      inDocument++;
    }
  }

  @Override
  public void endValue(String[] path, JsonType type) {
    if (inDocument > 0) {
      inDocument--;
      // Only the end that closes the outermost document value emits the reference.
      if (inDocument > 0) return;
      long currentDocumentId = 0;
      // Only a string value opened a document, so only then is the writer closed and its id read.
      // A decoding error that surfaces on close rolls back that document.
      if (inDocument == 0 && type == JsonType.STRING) {
        try {
          documentWriter.close();
          currentDocumentId = documentWriter.getCurrentId();
        } catch (Base64DecodingException e) {
          hasDecodingError = true;
          documentWriter.rollbackCurrent();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      // Example: a string that decodes cleanly yields DocRef holding the closed document's id,
      // while an object at a document path yields DocRef(null).
      Long value = hasDecodingError ? null : currentDocumentId;
      DocRef docRef = new DocRef(value);
      String encoded = encoder.encode(docRef);
      notifier.customValue(encoded);
      notifier.endValue(path, JsonType.CUSTOM);
    } else {
      notifier.endValue(path, type);
    }
  }

  @Override
  public void stringPartialValue(char[] chars, int len) {
    try {
      if (inDocument > 0) {
        // Document characters are not relayed downstream, so their length is taken off the
        // diagnostics stream's byte count.
        diagnosticsOutputStream.decreaseByteCount(len);
        // After the first decoding error the document has already been rolled back, so further
        // chunks are dropped.
        if (!hasDecodingError) {
          try {
            documentWriter.write(chars, 0, len);
          } catch (Base64DecodingException e) {
            hasDecodingError = true;
            documentWriter.rollbackCurrent();
          }
        }
      } else {
        notifier.stringPartialValue(chars, len);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void numberValue(BigDecimal value) {
    // Numbers, booleans and nulls inside a document value are dropped.
    if (inDocument == 0) {
      notifier.numberValue(value);
    }
  }

  @Override
  public void booleanValue(boolean value) {
    if (inDocument == 0) {
      notifier.booleanValue(value);
    }
  }

  @Override
  public void nullValue() {
    if (inDocument == 0) {
      notifier.nullValue();
    }
  }

  @Override
  public void cleanup() {
    notifier.cleanup();
    publishResults(config);
  }

  /**
   * Delegates to the writer's rollback, unlike the per-document rollbackCurrent used on decoding
   * errors.
   */
  public void rollback() {
    documentWriter.rollback();
  }

  /**
   * Reference to a stored document by id; a null id marks a document value that could not be
   * stored.
   */
  private static final class DocRef {
    private final Long id;

    public DocRef(Long id) {
      this.id = id;
    }

    public Long getId() {
      return id;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DocRef docRef = (DocRef) o;
      return Objects.equals(id, docRef.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id);
    }
  }

  /**
   * Transit write handler for DocRef: the tag is DOC and the representation is the id.
   */
  private static class DocRefWriteHandler implements WriteHandler<DocRef, Long> {

    @Override
    public String tag(DocRef o) {
      return "DOC";
    }

    @Override
    public Long rep(DocRef o) {
      return o.id;
    }

    @Override
    public String stringRep(DocRef o) {
      return rep(o).toString();
    }

    /**
     * Returns itself, so verbose transit output uses the same tag and representation.
     */
    public WriteHandler getVerboseHandler() {
      return this;
    }
  }

}
