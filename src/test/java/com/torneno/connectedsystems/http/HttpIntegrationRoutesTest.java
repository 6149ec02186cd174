/*
 * Runs the host's HTTP integration functions and the write reaction end to end against an echo
 * endpoint, then checks what that endpoint reports back: headers, query, method, body and form
 * parts. Each test writes its request JSON with single quotes, which post and send turn into
 * double quotes before posting, so a quote meant to stay inside a JSON string is written as \\'
 * and becomes an escaped \". Read tests pass an argument array to the read function and write
 * tests to the httpWrite reaction. Designer tests first have the host write an expression from a
 * definition, then run that expression through EVALUATE with rule inputs.
 */
package com.torneno.connectedsystems.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.suite.host.StartedHostTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The HTTP read function and the write reaction, run from the start against its HTTP endpoint stand-in, and the designer's
 * functions around them: the expression writer, the test evaluation with the override-exception special functions and the
 * OpenAPI import.
 */
class HttpIntegrationRoutesTest extends StartedHostTest {
  /**
   * One client shared by every test, used only for the raw document upload whose JSON answer
   * supplies the new document id.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * Used by evaluate and also directly through postTo when a test must read a body that is an
   * error rather than a result.
   */
  private static final String EVALUATE = "/functions/evaluateOutboundIntegrationExpression_talsatra_internal";

  @Test
  void readSendsBasicAuthHeadersAndQueryParameters() throws Exception {
    // The arguments are the rule's identity, the shared parameters (URL and auth), the request
    // parameters, then '' and null; isPreemptive true puts the credentials on the first request,
    // so no challenge is needed for the header to show up.
    JsonNode result = post("/functions/integration_httpread_talsatra_internal", "[{'uuid':'oi-read','name':'readEcho'},"
        + "{'url':'" + base + "/stand-ins/http/echo','authType':'Basic Authentication','isInheritedUrlOptionSelected':false,"
        + "'authDetails':{'@type':'OutboundIntegrationAuthBasic','username':'alice','password':'s3cret','isPreemptive':true}},"
        + "{'method':'GET','contentType':'','headers':[{'@type':'HttpHeader','name':'X-Test','value':'yes'}],"
        + "'parameters':[{'@type':'HttpHeader','name':'q','value':'a b'}]},'',null]");
    assertTrue(result.get("success").asBoolean(), result.toString());
    JsonNode echo = JSON.readTree(result.at("/result/body").asText());
    // The echo lists each header under its lower-cased name as an array, hence the /0; the
    // expected value is "Basic " plus Base64 of "alice:s3cret".
    assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes(StandardCharsets.UTF_8)),
        echo.at("/headers/authorization/0").asText());
    assertEquals("yes", echo.at("/headers/x-test/0").asText());
    // The space in 'a b' must survive encoding on the way out and decoding at the echo.
    assertEquals("a b", echo.at("/query/q/0").asText());
  }

  @Test
  void writeReactionPostsTheJsonBody() throws Exception {
    // After the three required arguments come [0,0], '', two nulls and a logging context; the body
    // is a string holding JSON, which must reach the echo unchanged.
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
  void writeReactionResendsAJsonBodyWhenBasicCredentialsAreAskedFor() throws Exception {
    // With isPreemptive false the 401 endpoint challenges and the request is sent again with
    // credentials; the body here is an object turned into JSON by automaticallyConvert.
    JsonNode result = post("/reactions/system.integration.httpWrite", "[{'uuid':'oi-challenged','name':'writeChallenged'},"
        + "{'url':'" + base + "/stand-ins/http/status/401','authType':'Basic Authentication','isInheritedUrlOptionSelected':false,"
        + "'authDetails':{'@type':'OutboundIntegrationAuthBasic','username':'alice','password':'s3cret','isPreemptive':false}},"
        + "{'method':'POST','contentType':'application/json','body':{'a':1},'automaticallyConvert':true}]");
    // The endpoint keeps answering 401, so the call ends with the Unauthorized error, yet its
    // result body still reports the request, which must still carry {"a":1} after the resend.
    assertEquals("Unauthorized", result.at("/error/title").asText(), result.toString());
    assertEquals("{\"a\":1}", JSON.readTree(result.at("/result/body").asText()).get("body").asText());
  }

  @Test
  void writeReactionTakesOnlyItsThreeRequiredArguments() throws Exception {
    // Only the rule identity, shared parameters and request parameters are given; the call must
    // still succeed.
    JsonNode result = post("/reactions/system.integration.httpWrite", "[{'uuid':'oi-short','name':'writeShort'},"
        + "{'url':'" + base + "/stand-ins/http/echo','authType':'None','isInheritedUrlOptionSelected':false},"
        + "{'method':'POST','contentType':'application/json','body':'{\\'b\\':2}'}]");
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals("{\"b\":2}", JSON.readTree(result.at("/result/body").asText()).get("body").asText());
  }

  @Test
  void writeReactionSendsFormPartsWithADocument() throws Exception {
    HttpResponse<String> upload = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/documents?name=part.txt&folder=1"))
        .POST(HttpRequest.BodyPublishers.ofString("doc text")).build(), HttpResponse.BodyHandlers.ofString());
    // The id of the uploaded document, referenced below by a Document value in the file part.
    String id = JSON.readTree(upload.body()).get("id").asText();
    JsonNode result = post("/reactions/system.integration.httpWrite", "[{'uuid':'oi-form','name':'writeForm'},"
        + "{'url':'" + base + "/stand-ins/http/echo','authType':'None','isInheritedUrlOptionSelected':false},"
        + "{'method':'POST','contentType':'multipart/form-data - talsatra_internal','body':["
        + "{'@type':'HttpFormPart','name':'note','contentType':'text/plain','value':'hello'},"
        + "{'@type':'HttpFormPart','name':'file','contentType':'text/plain','value':{'@type':'Document','value':" + id + "}}]},"
        + "[0,0],'',null,null,{'CallIntegrationNodeProcessId':'42'}]");
    String body = JSON.readTree(result.at("/result/body").asText()).get("body").asText();
    assertTrue(body.contains("name=\"note\"") && body.contains("hello"), body);
    // filename comes from the uploaded document's name "part.txt", not from the part name "file".
    assertTrue(body.contains("filename=\"part.txt\"") && body.contains("doc text"), body);
  }

  @Test
  void designerListsBodyParseTypesAwsRegionsAndTheLoggingContext() throws Exception {
    // Each designer function returns a map from an option key to its value, so a single key checks
    // each list.
    assertEquals("application/octet-stream", post("/functions/integrationdesigner_getBodyParseTypes", "[]").get("binary").asText());
    assertEquals("JSON_WITH_DOCS_19_3", post("/functions/integrationdesigner_getRuntimeBodyParseTypes", "[]").get("json_with_docs_19_3").asText());
    assertTrue(post("/functions/connectedsystems_getAwsRegionCodes", "[]").toString().contains("\"eu-west-1\""));
    assertTrue(post("/functions/integrationdesigner_getLoggingContext", "[]").has("CallIntegrationNodeProcessId"));
  }

  @Test
  void readMapsNotFoundAndServerErrorsToTheIntegrationError() throws Exception {
    // %d picks the status the endpoint answers with; token=abc in the query lets the last check
    // see that query strings stay out of the error message.
    String read = "[{'uuid':'oi-error','name':'readError'},{'url':'" + base + "/stand-ins/http/status/%d?token=abc','authType':'None',"
        + "'isInheritedUrlOptionSelected':false},{'method':'GET','contentType':''},'',null]";
    JsonNode notFound = post("/functions/integration_httpread_talsatra_internal", String.format(read, 404));
    assertEquals("Not found", notFound.at("/error/title").asText(), notFound.toString());
    JsonNode serverError = post("/functions/integration_httpread_talsatra_internal", String.format(read, 500));
    assertFalse(serverError.get("success").asBoolean(), serverError.toString());
    assertEquals("Server error", serverError.at("/error/title").asText());
    String message = serverError.at("/error/message").asText();
    // The message must name the failing path but must not contain the token from the query string.
    assertTrue(message.contains("/status/500") && !message.contains("token=abc"), message);
  }

  @Test
  void designerEvaluatesTheExpressionItWritesForAReadAndAWrite() throws Exception {
    // shouldOverrideErrorHandling lets the two outputs decide the result: success holds only when
    // the status is 201, and error builds its detail from ri!term.
    String read = written(false, "echo", "{'method':'GET','contentType':'','shouldOverrideErrorHandling':true,"
        + "'headers':[{'@type':'NameValue','name':'X-Key','value':'k1'}],"
        + "'parameters':[{'@type':'NameValue','name':'q','value':{'@type':'expression','value':'ri!term & \\'s\\''}}]}",
        "[{'name':'success','expression':'fv!result.statusCode = 201'},{'name':'error','expression':'\\'No \\' & ri!term'}]");
    assertTrue(read.contains("a!integrationdesigner_httpRead_v3(") && read.contains("a!integrationdesigner_httpQueryParameter("), read);
    // With term "order" the query expression ri!term & 's' gives "orders" and the error expression
    // gives "No order".
    JsonNode result = evaluate(read, "{'term':'order'}");
    JsonNode echo = JSON.readTree(result.at("/value/result/body").asText());
    assertEquals("orders", echo.at("/query/q/0").asText(), result.toString());
    assertEquals("k1", echo.at("/headers/x-key/0").asText());
    // The endpoint's answer is not 201, so the success output is false even though the request
    // itself went through.
    assertFalse(result.get("success").asBoolean());
    assertEquals("No order", result.at("/value/error/detail").asText());
    assertEquals("com.talsatra.integration.httpcore.http-diagnostics", result.at("/diagnostics/name").asText());
    assertTrue(result.get("runtimeExecutionMs").isNumber(), result.toString());

    // After quote replacement the body expression concatenates the text {"qty": with ri!qty and },
    // giving JSON text for qty 3.
    JsonNode write = evaluate(written(true, "json", "{'method':'POST','contentType':'application/json','body':{'@type':'expression',"
        + "'value':'\\'{\\'\\'qty\\'\\': \\' & ri!qty & \\'}\\''}}", "[]"), "{'qty':3}");
    assertTrue(write.get("success").asBoolean() && write.get("isWrite").asBoolean(), write.toString());
    // The json endpoint's answer is compared with the compact text {"qty":3}.
    assertEquals("{\"qty\":3}", write.at("/value/result/body").asText());

    // Running the read expression with no rule inputs and no diagnostics must fail with an error
    // naming the missing input and where it is used.
    HttpResponse<String> unknown = postTo(EVALUATE, "[" + JSON.writeValueAsString(read) + ",{},[]]");
    assertEquals("ri!term (in the query parameter q)", JSON.readTree(unknown.body()).get("error").asText(), unknown.body());
    // With no arguments this function answers 400.
    assertEquals(400, postTo("/functions/integrationdesigner_getparentbindings_talsatra_internal", "[]").statusCode());
  }

  @Test
  void designerMasksAnApiKeySentAsAQueryParameter() throws Exception {
    // sendAsHeader 0 sends the key as a query parameter; the value holds +, / and =, which change
    // under URL encoding.
    String cs = post("/objects/connected-systems", "{'name':'Key " + UUID.randomUUID() + "','integrationType':'system.http','sharedParameters':{"
        + "'baseUrl':'" + base + "/stand-ins/http','authType':'API Key','authDetails':{'apiKeyName':'api_key','apiKeyValue':'k+1/2=','sendAsHeader':0}}}")
        .get("uuid").asText();
    // isInheritedUrlOptionSelected true makes the request URL the connected system's baseUrl
    // followed by relativePath /echo.
    String read = post("/functions/integrationdesigner_generateExpressionFromDefinition_talsatra_internal", "[{'@type':'OutboundIntegrationDefinition',"
        + "'integrationType':'system.http','isWrite':false,'connectedSystemUuid':'" + cs + "','ruleDefinition':{'uuid':'rule-2','name':'Keyed'},"
        + "'parameters':{'method':'GET','contentType':''},'sharedParameters':{'relativePath':'/echo','authType':'API Key',"
        + "'isInheritedUrlOptionSelected':true},'integrationOutputs':[]}]").asText();
    JsonNode result = evaluate(read, "{}");
    // The request line in the diagnostics must show the parameter name with the value masked,
    // whatever its encoded form.
    assertEquals("GET /suite/stand-ins/http/echo?api_key=********** HTTP/1.1", result.at("/diagnostics/value/requestLine").asText(),
        result.toString());
  }

  @Test
  void parsesAnUploadedSwagger2Document() throws Exception {
    // A Swagger 2.0 document with one security definition, a GET with a required query and a
    // required header parameter, and a POST with only a summary.
    String swagger = "{'swagger':'2.0','info':{'title':'Pets','version':'1'},'host':'localhost:8080','basePath':'/api',"
        + "'schemes':['http'],'securityDefinitions':{'key':{'type':'apiKey','name':'X-Key','in':'header'}},'paths':{'/pets':{"
        + "'get':{'summary':'List pets','parameters':[{'in':'query','name':'limit','type':'integer','required':true},"
        + "{'in':'header','name':'X-Trace','type':'string','required':true}],'responses':{'200':{'description':'ok'}}},"
        + "'post':{'summary':'Add a pet','responses':{'200':{'description':'ok'}}}}}}";
    String id = JSON.readTree(send("/documents?name=pets.json&folder=1", swagger).body()).get("id").asText();
    // The second argument false asks for the operations, keyed by method and path.
    JsonNode paths = post("/functions/connectedsystem_parseopenapidocument_talsatra_internal",
        "[{'@type':'Document','value':" + id + "},false]").get("paths");
    // In a JSON pointer "/" inside a key is written ~1, so "/GET ~1pets" reads the key "GET
    // /pets"; query parameters and headers are listed apart.
    assertEquals("[\"limit\"]", paths.at("/GET ~1pets/parameters").toString(), paths.toString());
    assertEquals("[\"X-Trace\"]", paths.at("/GET ~1pets/headers").toString());
    assertEquals("Add a pet", paths.at("/POST ~1pets/summary").asText());
    // With true the parse returns the connected system data: the server URL joined from scheme,
    // host and basePath, and the security schemes.
    JsonNode system = post("/functions/connectedsystem_parseopenapidocument_talsatra_internal", "[{'@type':'Document','value':" + id + "},true]");
    assertEquals("http://localhost:8080/api", system.at("/servers/0").asText(), system.toString());
    // The apiKey scheme appears under the label "API Key (key)", built from its definition name,
    // and carries the header name X-Key as apiKeyName.
    assertEquals("X-Key", system.at("/securitySchemes/API Key (key)/data/apiKeyName").asText());
  }

  @Test
  void designerWritesTheExpressionOfAPluginIntegration() throws Exception {
    // The placeholders take the integration type, the rule name and the stored parameters.
    String definition = "[{'@type':'OutboundIntegrationDefinition','integrationType':'%s','isWrite':false,'connectedSystemUuid':'cs-1',"
        + "'ruleDefinition':{'uuid':'rule-1','name':'%s'},'parameters':%s,'sharedParameters':{}}]";
    String template = "plugin.[GoogleTranslate].[googleTranslate].[translate].READ";
    // The descriptor holds the form state for the plugin template; the test edits that state as a
    // user would before converting it.
    ObjectNode descriptor = (ObjectNode) post("/functions/connectedsystems_getIntegrationConfigurationDescriptor", "['" + template + "']");
    ObjectNode root = (ObjectNode) descriptor.at("/state/root");
    // Puts an empty "#e" array on the root, then sets the inputKey field to "Hello".
    root.putArray("#e");
    ((ObjectNode) root.at("/#v/inputKey")).put("#v", "Hello");
    // Converts the edited form state into the stored parameters that the definition embeds.
    JsonNode parameters = post("/functions/connectedsystems_convertFromUIFormToStoredForm_talsatra_internal", "[" + descriptor + "]");
    String plugin = post("/functions/integrationdesigner_generateExpressionFromDefinition_talsatra_internal",
        String.format(definition, template, "Translate", parameters)).asText();
    // A plugin integration is written as a service invoker call wrapped in the override exception
    // function, not as an HTTP read.
    assertTrue(plugin.startsWith("fn!integration_override_exception_talsatra_internal(a!connectedsystems_serviceInvoker_v2("), plugin);
    assertTrue(plugin.contains("pluginId:\"" + template + "\",connectedSystemUuid:\"cs-1\",data:{"), plugin);
    // The stored input value reaches the data map, and with no integration outputs given the
    // expression has no onSuccess.
    assertTrue(plugin.contains("\"inputKey\": \"Hello\"") && !plugin.contains("onSuccess"), plugin);
  }

  /** The expression the designer writes for an HTTP integration on the endpoint stand-in's path. */
  private static String written(boolean write, String path, String parameters, String outputs) throws Exception {
    // write becomes isWrite and path is appended to the endpoint URL; parameters and outputs are
    // inserted as raw JSON text, so they go through the same quote replacement.
    return post("/functions/integrationdesigner_generateExpressionFromDefinition_talsatra_internal", "[{'@type':'OutboundIntegrationDefinition',"
        + "'integrationType':'system.http','isWrite':" + write + ",'ruleDefinition':{'uuid':'rule-1','name':'Orders'},'parameters':"
        + parameters + ",'sharedParameters':{'url':'" + base + "/stand-ins/http/" + path + "','authType':'None',"
        + "'isInheritedUrlOptionSelected':false},'integrationOutputs':" + outputs + "}]").asText();
  }

  /** The designer's test of the expression with the rule inputs, HTTP diagnostics on. */
  private static JsonNode evaluate(String expression, String ruleInputs) throws Exception {
    // The expression is JSON-encoded as a string argument; the third argument lists the
    // diagnostics to collect.
    return answer(EVALUATE, "[" + JSON.writeValueAsString(expression) + "," + ruleInputs.replace('\'', '"')
        + ",[\"com.talsatra.integration.httpcore.http-diagnostics\"]]");
  }

  /** The 200 answer to the JSON, written with ' for ". */
  private static JsonNode post(String path, String json) throws Exception {
    return answer(path, json.replace('\'', '"'));
  }

  /**
   * Unlike post it returns the whole response, so callers read the body or status themselves.
   */
  private static HttpResponse<String> send(String path, String json) throws Exception {
    return postTo(path, json.replace('\'', '"'));
  }
}
