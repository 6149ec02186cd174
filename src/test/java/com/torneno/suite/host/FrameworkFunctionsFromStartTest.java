/*
 * Calls the template framework's functions on a started host, one per test, by posting a JSON
 * array of arguments to /functions/{name} and checking the answer. call takes the arguments
 * already written as JSON text, so each test spells them out by hand. ids reduces a list of
 * template objects to their ids for list comparisons. A few tests use postTo or send instead to
 * see the raw status, headers or error body.
 */
package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The template framework's functions through POST /suite/functions/{name} of one started host. */
class FrameworkFunctionsFromStartTest extends StartedHostTest {
  /**
   * Kept with its quotes so it can be spliced into a JSON argument array as a string.
   */
  private static final String POSTGRES = "\"plugin.[DataSource].[PostgreSqlConnectedSystem]\"";

  /**
   * Prefixes the function name with /functions/ and passes the argument text unchanged, for
   * example ["system.http"].
   */
  private static JsonNode call(String function, String arguments) throws Exception {
    return answer("/functions/" + function, arguments);
  }

  /**
   * Keeps each element's id text in answer order; an element without an id would throw at asText
   * on the null get returns.
   */
  private static List<String> ids(JsonNode templates) {
    List<String> ids = new ArrayList<>();
    templates.forEach(t -> ids.add(t.get("id").asText()));
    return ids;
  }

  @Test
  void latestRegisteredTemplatesHoldTheScannedOnes() throws Exception {
    List<String> ids = ids(call("connectedsystems_getLatestRegisteredTemplates", "[]"));
    // Both ids must be among the registered templates; other ids may be present too.
    assertTrue(ids.contains("system.http") && ids.contains("system.[jdbc]"), ids.toString());
  }

  @Test
  void templateInfoAndVersions() throws Exception {
    JsonNode info = call("connectedsystems_getTemplateInfo_talsatra_internal", "[\"system.http\"]");
    assertEquals("HTTP", info.get("displayName").asText());
    // system.http has exactly one version, itself.
    assertEquals(List.of("system.http"), ids(call("connectedsystems_getSortedConnectedSystemTemplateVersions", "[\"system.http\"]")));
  }

  @Test
  void templateInfoOfAnUnknownTemplateNamesIt() throws Exception {
    // postTo gives the raw response so the JSON error field can be read; endsWith allows any
    // prefix before the message.
    HttpResponse<String> response = postTo("/functions/connectedsystems_getTemplateInfo_talsatra_internal", "[\"system.nosuch\"]");
    String error = JSON.readTree(response.body()).path("error").asText();
    assertTrue(error.endsWith("Unable to find Connected System Template with the id \"system.nosuch\""), response.body());
  }

  @Test
  void commonNameOfAnIdWhoseLastSegmentIsOneCharacter() throws Exception {
    // A one-character last segment is not shortened, so the common name of system.x is the id
    // unchanged.
    assertEquals("system.x", call("connectedsystems_getCommonName", "[\"system.x\"]").asText());
  }

  @Test
  void connectedSystemDescriptorAndItsIntegrationTemplates() throws Exception {
    JsonNode descriptor = call("connectedsystems_getConnectedSystemConfigurationDescriptor", "[\"system.[jdbc]\"]");
    // driverPluginKey must be the first property of RootType.
    assertEquals("driverPluginKey", descriptor.at("/types/RootType/properties/0/key").asText());
    // The JDBC system's integration templates must be exactly the read template and then the write
    // template, in that order.
    assertEquals(List.of("system.[jdbc].[SqlIntegrationReadTemplate]", "system.[jdbc].[SqlIntegrationWriteTemplate]"),
        ids(call("connectedsystems_getIntegrationTemplatesForConnectedSystem", "[\"system.[jdbc]\"]")));
  }

  @Test
  void pickerLogoIsServedUnderTheSuite() throws Exception {
    String logo = call("connectedsystems_getLogoForConnectedSystemPicker", "[\"system.google.nl\"]").asText();
    // The URL must end with the picker logo path; only the part from /rest/ on is appended to base
    // to fetch it.
    assertTrue(logo.endsWith("/suite/rest/a/integrations/latest/connectedSystem/type/system.google.nl/logo/picker"), logo);
    HttpResponse<String> served = send(HttpRequest.newBuilder(URI.create(base + logo.substring(logo.indexOf("/rest/")))));
    // The Content-Type must be image/png; a missing header reads as an empty string and fails the
    // check.
    assertEquals("image/png", served.headers().firstValue("Content-Type").orElse(""), served.body());
    // A logo for an unknown template type answers 404.
    assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/rest/a/integrations/latest/connectedSystem/type/no.such/logo/picker"))).statusCode());
  }

  @Test
  void oauthDataWithANonHttpTokenUrlIsInvalid() throws Exception {
    // The auth URL uses https while the token URL uses ftp, so the data must be marked invalid and
    // authUrl must come back null.
    JsonNode result = call("connectedsystems_validateOAuthData", "[{\"authUrl\":\"https://a.example/auth\",\"tokenUrl\":\"ftp://a.example\"}]");
    assertTrue(result.get("invalid").asBoolean());
    assertTrue(result.get("authUrl").isNull());
  }

  @Test
  void mergeDictionariesMergesNestedOnes() throws Exception {
    // Nested maps merge key by key: {b:{c:2}} and {b:{d:3}} give b {c:2,d:3}, and a is kept from
    // the first map.
    assertEquals(JSON.readTree("{\"a\":1,\"b\":{\"c\":2,\"d\":3}}"),
        call("connectedsystems_mergeDictionaries", "[{\"a\":1,\"b\":{\"c\":2}},{\"b\":{\"d\":3}}]"));
  }

  @Test
  void mergeDictionariesMergesANestedOneHeldAsAnyType() throws Exception {
    // A nested map wrapped as {@type: variant, value: ...} is unwrapped before merging, so the
    // result holds the plain map.
    assertEquals(JSON.readTree("{\"b\":{\"c\":2,\"d\":3}}"),
        call("connectedsystems_mergeDictionaries", "[{\"b\":{\"@type\":\"variant\",\"value\":{\"c\":2}}},{\"b\":{\"d\":3}}]"));
  }

  @Test
  void anUnparsableExpressionParameterIsInvalid() throws Exception {
    // The expression 1 + has no right operand, so it cannot be parsed and the function answers
    // true.
    assertTrue(call("connectedsystems_hasInvalidExpressions_talsatra_internal",
        "[{\"@type\":\"OutboundIntegrationDefinition\",\"parameters\":{\"x\":{\"@type\":\"expression\",\"value\":\"1 +\"}}}]").asBoolean());
  }

  @Test
  void typeDisplayName() throws Exception {
    assertEquals("Number (Integer)", call("connectedsystems_getDisplayNameOfCstfType_talsatra_internal", "[{\"type\":\"INTEGER\"}]").asText());
  }

  @Test
  void writeIntegrationIsKnownByItsTemplate() throws Exception {
    assertTrue(call("connectedsystems_isWriteIntegration", "[\"system.[jdbc].[SqlIntegrationWriteTemplate]\"]").asBoolean());
  }

  private static ObjectNode postgresDescriptor() throws Exception {
    // Fetched anew on each call, so the diffing test can change its own copy freely.
    return (ObjectNode) call("connectedsystems_getConnectedSystemConfigurationDescriptor", "[" + POSTGRES + "]");
  }

  @Test
  void castTurnsStoredTextIntoThePropertysType() throws Exception {
    // maxConnections is stored as the text 25 but Pool types it INTEGER, so the cast must give an
    // int node, not a string.
    JsonNode cast = call("connectedsystems_castConfigurationDescriptor_internal", "[{\"types\":{\"Pool\":{\"name\":\"Pool\","
        + "\"properties\":[{\"key\":\"maxConnections\",\"type\":\"INTEGER\"}]}},\"state\":{\"#t\":\"#/types/Pool\",\"maxConnections\":\"25\"}}]");
    assertTrue(cast.at("/state/maxConnections").isInt(), cast.toString());
    assertEquals(25, cast.at("/state/maxConnections").asInt());
  }

  @Test
  void uiFieldOfAFolder() throws Exception {
    assertEquals("fn!connectedsystems_uiField_folder", call("connectedsystems_getUiFieldForType", "[\"FOLDER\"]").asText());
  }

  @Test
  void initialStateOfTheRootType() throws Exception {
    // The arguments are the descriptor and a type reference. The new state is tagged with that
    // type, and its maxConnections field is typed INTEGER.
    JsonNode state = call("connectedsystems_createInitialStateForLocalType_talsatra_internal", "[" + postgresDescriptor() + ",\"#/types/RootType\"]");
    assertEquals("#/types/RootType", state.get("#t").asText());
    assertEquals("INTEGER", state.at("/#v/maxConnections/#t").asText());
  }

  @Test
  void diffingConfigMapListsTheConnectedSystemsFields() throws Exception {
    ObjectNode left = postgresDescriptor();
    // deepCopy means only right changes, with maxConnections set to 25 there.
    ObjectNode right = left.deepCopy();
    ((ObjectNode) right.at("/state/root/#v/maxConnections")).put("#v", 25);
    // The map's contents must name the changed field by its full path, from sharedParameters down
    // to maxConnections' #v.
    JsonNode map = call("connectedsystems_createDiffingConfigMap", "[" + left + "," + right + "," + POSTGRES + "," + POSTGRES + ",true,false]");
    assertTrue(map.get("contents").toString().contains("[\"sharedParameters\",\"configurationDescriptor\",\"state\",\"root\",\"#v\",\"maxConnections\",\"#v\"]"),
        map.toString());
  }

  @Test
  void diffingNamesADocumentFieldsContentAndHidesAFolderTheUserMayNotSee() throws Exception {
    // Uploads a text document named notes.txt into folder 1; its id goes into the DOCUMENT field
    // below.
    long document = answer("/documents?name=notes.txt&folder=1", "hi").get("id").asLong();
    // The folder field holds 9999, a folder the test user may not see. The diff keeps the document
    // id in state and puts display texts under DIFF_METADATA.
    JsonNode diffed = call("connectedsystems_transformConfigForDiffing", ("[{'types':{'T':{'name':'T','properties':[{'key':'doc','type':'DOCUMENT'},"
        + "{'key':'dir','type':'FOLDER'}]}},'state':{'root':{'#t':'#/types/T','#e':[],'#v':{'doc':{'#t':'DOCUMENT','#e':[],'#v':" + document
        + "},'dir':{'#t':'FOLDER','#e':[],'#v':9999}}}}}]").replace('\'', '"'));
    assertEquals(document, diffed.at("/state/root/#v/doc/#v").asLong());
    List<String> shown = new ArrayList<>();
    diffed.at("/state/DIFF_METADATA").forEach(text -> shown.add(text.asText()));
    // Sorted so the check does not depend on entry order: the document shows as notes without its
    // extension, and the folder as Not visible.
    assertEquals(List.of("Not visible", "notes"), shown.stream().sorted().toList(), diffed.toString());
  }

  @Test
  void templateDescriptorInfoOfAConnectedSystemTemplate() throws Exception {
    // Takes the template id and the PostgreSqlConnectedSystem key; the answer's name must be
    // PostgreSQL.
    assertEquals("PostgreSQL", call("connectedsystems_getConnectedSystemTemplateDescriptorInfo",
        "[" + POSTGRES + ",\"PostgreSqlConnectedSystem\"]").get("name").asText());
  }
}
