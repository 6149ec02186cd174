/*
 * Creates the listeners used to parse response bodies, holding the shared dependencies and passing
 * each one only to the listener that needs it. Each getter builds a new instance, so every
 * listener it returns starts with its own state.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentTokens;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.documentwriting.DocumentWriterConfig;
import com.torneno.documentwriting.DocumentWriterSupplier;
import com.torneno.fromjson.json.AsyncParseLocaleDateListener;
import com.torneno.fromjson.json.ConvertToTalsatraValueListener;
import com.torneno.fromjson.json.DefaultParseDateListener;
import com.torneno.fromjson.json.ParseDateListener;
import com.torneno.fromjson.json.logging.AsyncDateTimeParserMetrics;
import com.torneno.fromjson.json.logging.JsonTalsatraValueLoggerImpl;
import com.torneno.type.ExtendedTypeService;

public class JsonListenerFactory {
  /**
   * Passed to each Base64DocumentListener, which obtains its character document writer from it.
   */
  private DocumentWriterSupplier documentWriterSupplier;
  /**
   * Handed to each JsonSchemaListener for building NestedChoice entries.
   */
  private ExtendedTypeService extendedTypeService;
  /**
   * Used only by the async locale date listener.
   */
  private AsyncDateTimeParserMetrics asyncDateTimeParserMetrics;

  public JsonListenerFactory(DocumentWriterSupplier documentWriterSupplier,
                             ExtendedTypeService extendedTypeService,
                             AsyncDateTimeParserMetrics asyncDateTimeParserMetrics) {
    this.documentWriterSupplier = documentWriterSupplier;
    this.extendedTypeService = extendedTypeService;
    this.asyncDateTimeParserMetrics = asyncDateTimeParserMetrics;
  }

  public Base64DocumentListener getBase64DocumentListener(DocumentTokens docTokens,
      DocumentWriterConfig config,
      DiagnosticsOutputStream diagnosticsOutputStream) {

    return new Base64DocumentListener(docTokens, config, diagnosticsOutputStream, documentWriterSupplier);
  }

  public ConvertToTalsatraValueListener getConvertToTalsatraValueListener() {
    // Each converter gets its own new logger.
    return new ConvertToTalsatraValueListener(new JsonTalsatraValueLoggerImpl());
  }

  public Base64DocumentDiscoveryListener getBase64DocumentDiscoveryListener() {
    return new Base64DocumentDiscoveryListener();
  }

  /**
   * For JSON that may contain documents: only strings made entirely of Base64 characters are
   * buffered and truncated, and dropped characters are taken off the diagnostics byte count.
   */
  public JsonWithDocsStringTruncationListener getStringTruncationListenerForJsonWithDocsParsing(int maxStringSize, DiagnosticsOutputStream diagnosticsOutputStream) {
    return new JsonWithDocsStringTruncationListener(maxStringSize, diagnosticsOutputStream);
  }

  /**
   * For plain JSON: every string is buffered and cut to maxStringSize characters, counting the
   * trailing ellipsis.
   */
  public JsonStringTruncationListener getStringTruncationListenerForJsonParsing(int maxStringSize, DiagnosticsOutputStream diagnosticsOutputStream) {
    return new JsonStringTruncationListener(maxStringSize, diagnosticsOutputStream);
  }

  public AsyncParseLocaleDateListener getAsyncParseLocaleDateListener() {
    return new AsyncParseLocaleDateListener(asyncDateTimeParserMetrics);
  }

  public JsonSchemaListener getJsonSchemaListener() {
    return new JsonSchemaListener(extendedTypeService);
  }

  public ParseDateListener getParseDateListener() {
    return new DefaultParseDateListener();
  }

}
