package com.torneno.connectedsystems.http.functions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OpenAPI import on an OpenAPI 3 document (connected-system form); Swagger 2 runs from the start (HttpIntegrationRoutesTest). */
class ConnectedSystemParseOpenApiDocumentFunctionTest {
  @TempDir
  Path folder;

  private Value<?> parse(String name, String extension, String content, boolean isConnectedSystem) throws Exception {
    ContentService contentService = new ContentService(folder.toFile());
    Long id;
    try (ContentOutputStream out = contentService.upload(new Document(null, name, extension), 0)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
      id = out.getContentId();
    }
    ConnectedSystemParseOpenApiDocumentFunction function =
        new ConnectedSystemParseOpenApiDocumentFunction(new LegacyServiceProvider(contentService));
    return function.eval(EvalPath.init(),
        new Value[] {Type.DOCUMENT.valueOf(id.intValue()), isConnectedSystem ? Value.TRUE : Value.FALSE},
        TalsatraScriptContextBuilder.init().buildTop());
  }

  @Test
  void openApi3GivesServersAndSecuritySchemes() throws Exception {
    String yaml = String.join("\n",
        "openapi: 3.0.0",
        "info: {title: Orders, version: '1'}",
        "servers: [{url: 'http://localhost:8080/suite/stand-ins/http'}]",
        "components:",
        "  securitySchemes:",
        "    basicAuth: {type: http, scheme: basic}",
        "paths:",
        "  /orders:",
        "    get: {summary: List orders, responses: {'200': {description: ok}}}",
        "");
    ImmutableDictionary result = (ImmutableDictionary) parse("orders", "yaml", yaml, true).getValue();
    assertTrue(String.valueOf(result.get("servers")).contains("http://localhost:8080/suite/stand-ins/http"), result.toString());
    assertTrue(String.valueOf(result.get("securitySchemes")).contains("basic"), result.toString());
  }
}
