package com.torneno.connectedsystems.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.suite.host.PlatformHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTTP read function and the write reaction, run from the start against its HTTP endpoint stand-in. */
class HttpIntegrationRoutesTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  private static Server server;
  private static String base;

  @BeforeAll
  static void start() throws Exception {
    System.setProperty("content.folder", Files.createTempDirectory("content").toString());
    server = PlatformHost.start(0);
    base = "http://localhost:" + PlatformHost.port(server) + "/suite";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
    System.clearProperty("content.folder");
  }

  @Test
  void readSendsBasicAuthHeadersAndQueryParameters() throws Exception {
    JsonNode result = post("/functions/integration_httpread_talsatra_internal", "[{'uuid':'oi-read','name':'readEcho'},"
        + "{'url':'" + base + "/stand-ins/http/echo','authType':'Basic Authentication','isInheritedUrlOptionSelected':false,"
        + "'authDetails':{'@type':'OutboundIntegrationAuthBasic','username':'alice','password':'s3cret','isPreemptive':true}},"
        + "{'method':'GET','contentType':'','headers':[{'@type':'HttpHeader','name':'X-Test','value':'yes'}],"
        + "'parameters':[{'@type':'HttpHeader','name':'q','value':'a b'}]},'',null]");
    assertTrue(result.get("success").asBoolean(), result.toString());
    JsonNode echo = JSON.readTree(result.at("/result/body").asText());
    assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes(StandardCharsets.UTF_8)),
        echo.at("/headers/authorization/0").asText());
    assertEquals("yes", echo.at("/headers/x-test/0").asText());
    assertEquals("a b", echo.at("/query/q/0").asText());
  }

  @Test
  void writeReactionPostsTheJsonBody() throws Exception {
    JsonNode result = post("/reactions/system.integration.httpWrite", "[{'uuid':'oi-write','name':'writeJson'},"
        + "{'url':'" + base + "/stand-ins/http/echo','authType':'None','isInheritedUrlOptionSelected':false},"
        + "{'method':'POST','contentType':'application/json','body':'{\\'a\\':1}'},[0,0],'',null,null,"
        + "{'CallIntegrationNodeProcessId':'42'}]");
    assertTrue(result.get("success").asBoolean(), result.toString());
    JsonNode echo = JSON.readTree(result.at("/result/body").asText());
    assertEquals("POST", echo.get("method").asText());
    assertEquals("{\"a\":1}", echo.get("body").asText());
    assertTrue(echo.get("contentType").asText().startsWith("application/json"), echo.toString());
  }

  @Test
  void writeReactionSendsFormPartsWithADocument() throws Exception {
    HttpResponse<String> upload = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/documents?name=part.txt&folder=1"))
        .POST(HttpRequest.BodyPublishers.ofString("doc text")).build(), HttpResponse.BodyHandlers.ofString());
    String id = JSON.readTree(upload.body()).get("id").asText();
    JsonNode result = post("/reactions/system.integration.httpWrite", "[{'uuid':'oi-form','name':'writeForm'},"
        + "{'url':'" + base + "/stand-ins/http/echo','authType':'None','isInheritedUrlOptionSelected':false},"
        + "{'method':'POST','contentType':'multipart/form-data - talsatra_internal','body':["
        + "{'@type':'HttpFormPart','name':'note','contentType':'text/plain','value':'hello'},"
        + "{'@type':'HttpFormPart','name':'file','contentType':'text/plain','value':{'@type':'Document','value':" + id + "}}]},"
        + "[0,0],'',null,null,{'CallIntegrationNodeProcessId':'42'}]");
    String body = JSON.readTree(result.at("/result/body").asText()).get("body").asText();
    assertTrue(body.contains("name=\"note\"") && body.contains("hello"), body);
    assertTrue(body.contains("filename=\"part.txt\"") && body.contains("doc text"), body);
  }

  @Test
  void designerListsBodyParseTypesAwsRegionsAndTheLoggingContext() throws Exception {
    assertEquals("application/octet-stream", post("/functions/integrationdesigner_getBodyParseTypes", "[]").get("binary").asText());
    assertEquals("JSON_WITH_DOCS_19_3", post("/functions/integrationdesigner_getRuntimeBodyParseTypes", "[]").get("json_with_docs_19_3").asText());
    assertTrue(post("/functions/connectedsystems_getAwsRegionCodes", "[]").toString().contains("\"eu-west-1\""));
    assertTrue(post("/functions/integrationdesigner_getLoggingContext", "[]").has("CallIntegrationNodeProcessId"));
  }

  private static JsonNode post(String path, String json) throws Exception {
    HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json.replace('\'', '"'))).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }
}
