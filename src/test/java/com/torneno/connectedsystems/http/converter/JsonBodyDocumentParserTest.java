/*
 * Parses a JSON response body with JSON_WITH_DOCS_19_3 while a DocumentConfig names one field,
 * fv!result.body.file, as a document to save under the name "report.pdf" in folder 7. The parser
 * gets its document writer from a ContentService rooted in a temporary folder, so a test can
 * download what was stored and compare it. One test checks that a Base64 string at that path is
 * decoded into a stored document while the other fields become plain values. The other checks that
 * an object at that path leaves the field names as they were.
 */
package com.torneno.connectedsystems.http.converter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentConfig;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerFactory;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.JsonBodyDocumentParser;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.documentwriting.DocumentWriterSupplier;
import com.torneno.fromjson.json.logging.AsyncDateTimeParserMetrics;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A JSON response whose Base64 field is saved as a document of the content store. */
class JsonBodyDocumentParserTest {
  /**
   * JUnit gives each test a new empty folder, so documents from one test never show up in another.
   */
  @TempDir
  Path folder;

  @Test
  void base64FieldBecomesADocumentAndTheRestValues() throws Exception {
    ContentService contentService = new ContentService(folder.toFile());
    JsonBodyDocumentParser parser = new JsonBodyDocumentParser(new ServiceContextProvider(),
        new JsonListenerFactory(new DocumentWriterSupplier(contentService), null, new AsyncDateTimeParserMetrics()),
        new FeatureToggles());
    // Bytes starting with a PDF header, Base64-encoded below into the file field.
    byte[] pdf = ("%PDF-1.4\n" + "x".repeat(600)).getBytes(StandardCharsets.US_ASCII);
    String body = "{\"name\":\"Q1 report\",\"count\":3,\"created\":\"2024-01-31T10:15:30Z\",\"file\":\""
        + Base64.getEncoder().encodeToString(pdf) + "\"}";
    // docFolder 7 is the parent of saved documents; the config pairs the saved name with the body
    // path fv!result.body.file.
    HttpResponseContext context = new HttpResponseContext.Builder()
        .runtimeBodyParseType(RuntimeBodyParseType.JSON_WITH_DOCS_19_3)
        .docFolder(7L)
        .documentConfigs(new DocumentConfig("report.pdf", "fv!result.body.file"))
        .build();

    ParsedResult result = parser.extractParsedResultFromInputStream(context,
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

    assertTrue(result.isSuccess());
    Dictionary dictionary = (Dictionary) result.getBody().getValue();
    assertEquals("Q1 report", dictionary.getAtKey("name"));
    assertEquals(3, dictionary.getAtKey("count"));
    // The ISO instant string is parsed into a timestamp of the same epoch milliseconds rather than
    // being left as text.
    assertEquals(Cast.toKTimestamp(Instant.parse("2024-01-31T10:15:30Z").toEpochMilli()), dictionary.getAtKey("created"));
    // The file field holds a variant; once unwrapped its type is DOCUMENT and its value is the
    // document id as an Integer.
    Value<?> file = Devariant.devariant(dictionary.getValue("file"));
    assertEquals(Type.DOCUMENT, file.getType());
    // The download returns an array, and index 0 is the stored document for that id.
    Document saved = contentService.download(((Integer) file.getValue()).longValue(), -1, false)[0];
    // The name is "report", the configured "report.pdf" without its extension.
    assertEquals("report", saved.getName());
    assertEquals(7L, saved.getParent());
    // The stored content must equal the decoded bytes, so Base64 decoding loses nothing.
    assertArrayEquals(pdf, Files.readAllBytes(saved.accessAsReadOnlyFile().toPath()));
  }

  @Test
  void anObjectAtTheDocumentPathLeavesTheOtherValues() throws Exception {
    ContentService contentService = new ContentService(folder.toFile());
    JsonBodyDocumentParser parser = new JsonBodyDocumentParser(new ServiceContextProvider(),
        new JsonListenerFactory(new DocumentWriterSupplier(contentService), null, new AsyncDateTimeParserMetrics()),
        new FeatureToggles());
    // The document path points at an object, not a Base64 string.
    String body = "{\"file\":{\"name\":\"a.pdf\",\"size\":3},\"count\":3}";
    HttpResponseContext context = new HttpResponseContext.Builder()
        .runtimeBodyParseType(RuntimeBodyParseType.JSON_WITH_DOCS_19_3)
        .docFolder(7L)
        .documentConfigs(new DocumentConfig("report.pdf", "fv!result.body.file"))
        .build();

    ParsedResult result = parser.extractParsedResultFromInputStream(context,
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    assertTrue(result.isSuccess());
    // Parsing still succeeds, and the field names stay in body order with file kept as a field.
    assertEquals(List.of("file", "count"), ((Dictionary) result.getBody().getValue()).getFieldKeys());
  }
}
