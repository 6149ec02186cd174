/*
 * Saves a PostgreSQL data-source connected system through the object route, PATCHes it through the
 * v1 API, then reads it back from the object route to check the stored state. The framework's
 * descriptor gets an extra staging boolean and is converted to stored form before saving. The uuid
 * returned by the save addresses both the PATCH and the final GET.
 */
package com.torneno.connectedsystems.v1.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.suite.host.StartedHostTest;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

/**
 * A PostgreSQL data-source connected system saved through the object route with the descriptor the
 * framework gives (plus a staging field) in stored form, then PATCHed through /suite/api/v1.
 */
class ConnectedSystemUpdateFromStartTest extends StartedHostTest {
  @Test
  void patchesMaxConnectionsAndStagingOfASavedDataSource() throws Exception {
    // The staging field must be added in two places: as a property of RootType, and as a value in
    // the root state. The state entry uses the same "#t", "#e" and "#v" shape as the other values,
    // here a BOOLEAN set to false.
    ObjectNode descriptor = (ObjectNode) answer("/functions/connectedsystems_getConnectedSystemConfigurationDescriptor",
        "[\"plugin.[DataSource].[PostgreSqlConnectedSystem]\"]");
    ((ArrayNode) descriptor.at("/types/RootType/properties"))
        .add(JSON.readTree("{\"key\":\"staging\",\"type\":\"BOOLEAN\",\"isImportCustomizable\":true}"));
    ((ObjectNode) descriptor.at("/state/root/#v")).set("staging", JSON.readTree("{\"#t\":\"BOOLEAN\",\"#e\":[],\"#v\":false}"));
    // The object route takes the descriptor in stored form, so the UI-form descriptor is converted
    // before it goes into sharedParameters.
    JsonNode stored = answer("/functions/connectedsystems_convertFromUIFormToStoredForm_talsatra_internal", "[" + descriptor + "]");
    String definition = "{\"name\":\"Orders database\",\"integrationType\":\"plugin.[DataSource].[PostgreSqlConnectedSystem]\","
        + "\"sharedParameters\":{\"configurationDescriptor\":" + stored + "}}";
    String uuid = answer("/objects/connected-systems", definition).get("uuid").asText();

    // The PATCH changes the built-in maxConnections and the added staging together; the v1 route
    // answers with a message of "Success".
    assertEquals("Success", answer(HttpRequest.newBuilder(URI.create(base + "/api/v1/connected-systems/" + uuid))
        .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"maxConnections\":25,\"staging\":true}"))).get("message").asText());

    // State is read back through the object route, so the checks below see what was stored, not
    // what the PATCH answered.
    JsonNode state = answer(HttpRequest.newBuilder(URI.create(base + "/objects/connected-systems/" + uuid)).GET())
        .at("/sharedParameters/configurationDescriptor/state");
    assertEquals(25, state.get("maxConnections").asInt());
    assertEquals(true, state.get("staging").asBoolean());
  }
}
