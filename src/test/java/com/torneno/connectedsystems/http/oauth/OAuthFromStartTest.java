/*
 * Runs against the platform host started by StartedHostTest and uses its base URL, JSON mapper and
 * answer helper. Connected systems are created by posting to the objects endpoint, and functions
 * are called by posting their arguments as a JSON array. The authorize helper takes one
 * cookie-keeping browser session through the authorization URL, the authorize endpoint and the
 * callback, so tokens are stored for that system and user. The tests then check the SDK template's
 * OAuth functions, reads that still succeed after the bearer token is revoked, authorization
 * limited to one user, and the error texts of 401 answers. JSON literals are written with single
 * quotes and turned into double quotes before sending.
 */
package com.torneno.connectedsystems.http.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suite.host.PlatformHost;
import com.torneno.suite.host.StartedHostTest;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The browser's authorization-code round trip from the start against the token-server stand-in, then the
 * framework's OAuth functions for the SDK OAuth test template, HTTP reads that refresh after a 401 (OAuth 2.0 and
 * OpenID Connect, whose token the SAML log-in keeps) and the texts of unauthorized reads.
 */
class OAuthFromStartTest extends StartedHostTest {
  /**
   * Key of the SDK test template's connected system type; INTEGRATION adds the bracketed template
   * name once more.
   */
  private static final String CST = "system.[testOAuthConnectedSystemTemplate]";
  private static final String INTEGRATION = CST + ".[testOAuthConnectedSystemTemplate]";

  @BeforeAll
  static void pointTheSuiteAtTheHost() {
    // Points suite.serverAndPort at the started host's port for this class; clearTheSuitesHost
    // removes it afterwards.
    System.setProperty("suite.serverAndPort", "localhost:" + PlatformHost.port(server));
  }

  @AfterAll
  static void clearTheSuitesHost() {
    System.clearProperty("suite.serverAndPort");
  }

  @Test
  void sdkTemplateConfigurationAndMissingTokenBeforeAndAfterTheRoundTrip() throws Exception {
    JsonNode descriptor = post("/functions/connectedsystems_getConnectedSystemConfigurationDescriptor", "['" + CST + "']");
    // The configuration state in stored form: #t names the local type, and the endpoints point at
    // this host's token servlet.
    String state = "{'#t':'#/types/oauthType','authEndpoint':'" + base + "/stand-ins/oauth/authorize','tokenEndpoint':'" + base
        + "/stand-ins/oauth/token','scope':'read','clientId':'oauth-client-id','clientSecret':'oauth-client-secret'}";
    // The stored descriptor reuses the types the descriptor function returned and names the
    // template key; isCstOAuth marks the system as using the template's OAuth.
    String stored = "{'types':" + descriptor.get("types") + ",'state':" + state + ",'connectedSystemTemplateKey':'testOAuthConnectedSystemTemplate'}";
    String uuid = save(CST, "'configurationDescriptor':" + stored + ",'isCstOAuth':true");

    ((ObjectNode) descriptor.at("/state/root/#v/tokenEndpoint")).put("#v", base + "/stand-ins/oauth/token");
    // The descriptor's tokenEndpoint was overwritten at /state/root/#v/tokenEndpoint just above,
    // and the configuration must return that URL as tokenUrl.
    JsonNode configuration = post("/functions/connectedsystems_getOAuthConfiguration_talsatra_internal", "['" + CST + "'," + descriptor + "]");
    assertEquals(base + "/stand-ins/oauth/token", configuration.get("tokenUrl").asText());

    // Before the round trip no token exists for this user and system, so the function answers
    // true; after authorize it must answer false.
    assertTrue(post("/functions/connectedsystems_isOAuthMissingToken", "['" + INTEGRATION + "','" + uuid + "']").asBoolean());
    authorize(uuid);
    assertEquals(false, post("/functions/connectedsystems_isOAuthMissingToken", "['" + INTEGRATION + "','" + uuid + "']").asBoolean());
  }

  @Test
  void httpReadRefreshesTheStoredTokenAfterA401() throws Exception {
    String uuid = save("system.http", "'baseUrl':'" + base + "/stand-ins'");
    authorize(uuid);
    readsAfterTheTokenIsRevoked(HttpClient.newHttpClient(), uuid, "designer@example.com");
  }

  @Test
  void openIdConnectReadSendsTheSignedInUsersTokenAndRenewsIt() throws Exception {
    // An OpenID Connect system without OAuth details; its token comes from oidc.reader's SAML
    // log-in, so the reads go through that user's session.
    String uuid = post("/objects/connected-systems", "{'name':'OIDC " + UUID.randomUUID() + "','integrationType':'system.http',"
        + "'sharedParameters':{'baseUrl':'" + base + "/stand-ins','authType':'OpenID Connect'}}").get("uuid").asText();
    readsAfterTheTokenIsRevoked(logIn("oidc.reader"), uuid, "oidc.reader");
  }

  /** The user's bearer token, revoked at the token server: the next read renews it and reaches the resource as the subject. */
  private static void readsAfterTheTokenIsRevoked(HttpClient user, String uuid, String subject) throws Exception {
    // Reads /http/echo to learn the bearer token being sent, then revokes it at the token servlet
    // using the client's id:secret as Base64 Basic credentials.
    String token = bearer(user, uuid);
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/stand-ins/oauth/revoke"))
        .header("Content-Type", "application/x-www-form-urlencoded").header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString("oauth-client-id:oauth-client-secret".getBytes(StandardCharsets.UTF_8)))
        .POST(HttpRequest.BodyPublishers.ofString("token=" + token)).build(),
        HttpResponse.BodyHandlers.ofString());

    // The read of /oauth/resource must still succeed once the revoked token no longer works, which
    // takes a renewed token.
    JsonNode read = read(user, uuid, "/oauth/resource");
    assertTrue(read.get("success").asBoolean(), read.toString());
    // The response body is JSON held as text inside the result, so it is parsed a second time; its
    // subject must be the expected user.
    assertEquals(subject, JSON.readTree(read.at("/result/body").asText()).get("subject").asText());
    // A second echo must show a different bearer than the revoked one.
    assertNotEquals(token, bearer(user, uuid));
  }

  @Test
  void theRoundTripAuthorizesTheSignedInUserAlone() throws Exception {
    String uuid = save("system.http", "'baseUrl':'" + base + "/stand-ins'");
    authorize(uuid);
    // The round trip authorizes the user who ran it.
    assertTrue(post("/functions/is_oauth_authorized", "['" + uuid + "']").asBoolean());

    // A different user signed in through SAML gets false for the same system; the raw response
    // body is compared.
    assertEquals("false", send(logIn("claims.clerk"), "/functions/is_oauth_authorized", "['" + uuid + "']").body());
  }

  @Test
  void unauthorizedReadsAnswerTheErrorResultOfTheirChallenge() throws Exception {
    // A saved system that was never authorized: the read fails and the message says no access
    // token was sent.
    JsonNode missing = read(HttpClient.newHttpClient(), save("system.http", "'baseUrl':'" + base + "/stand-ins'"), "/oauth/resource");
    assertEquals(false, missing.get("success").asBoolean(), missing.toString());
    assertTrue(missing.at("/error/message").asText().startsWith("The request was sent without an OAuth access token"), missing.toString());

    // A read with authType None against a 401 whose challenge is Bearer; the error title must be
    // Unauthorized and the message must mention Basic authentication or none.
    JsonNode plain = post("/functions/integration_httpread_talsatra_internal", "[{'uuid':'oi-plain','name':'readPlain'},{'url':'" + base
        + "/stand-ins/http/status/401?challenge=Bearer','authType':'None','isInheritedUrlOptionSelected':false},{'method':'GET','contentType':''},'',null]");
    assertEquals("Unauthorized", plain.at("/error/title").asText(), plain.toString());
    assertTrue(plain.at("/error/message").asText().contains("Basic authentication or none"), plain.toString());

    // An Authorization: Bearer header is set by hand on a 401 without a challenge parameter; the
    // expected message says the server asks for Basic while Bearer was sent.
    JsonNode mismatch = post("/functions/integration_httpread_talsatra_internal", "[{'uuid':'oi-bearer','name':'readBearer'},{'url':'" + base
        + "/stand-ins/http/status/401','authType':'None','isInheritedUrlOptionSelected':false},{'method':'GET','contentType':'',"
        + "'headers':[{'@type':'HttpHeader','name':'Authorization','value':'Bearer abc'}]},'',null]");
    assertEquals("The server asks for Basic authentication, but Bearer credentials were sent (HTTP 401).", mismatch.at("/error/message").asText());
  }

  /** Saves a connected system whose OAuth 2.0 details point at the token-server stand-in. */
  private static String save(String integrationType, String parameters) throws Exception {
    // The secret is stored encrypted, and each system gets a random UUID in its name so that names
    // stay unique across tests.
    String details = "{'clientId':'oauth-client-id','clientSecret':'" + new InternalEncryptionService().encryptToString("oauth-client-secret")
        + "','authUrl':'" + base + "/stand-ins/oauth/authorize','tokenUrl':'" + base + "/stand-ins/oauth/token','scope':'read'}";
    // Returns the uuid of the new system, with authType OAuth 2.0 and the details above merged
    // into the given shared parameters.
    return post("/objects/connected-systems", "{'name':'OAuth " + UUID.randomUUID() + "','integrationType':'" + integrationType
        + "','sharedParameters':{" + parameters + ",'authType':'OAuth 2.0','authDetails':" + details + "}}").get("uuid").asText();
  }

  /** The browser: the authorization URL, then /authorize and the callback on one session. */
  private static void authorize(String uuid) throws Exception {
    // Cookies carry the session across the requests, and redirects are followed, so one send goes
    // from authorize through its redirect to the callback page, whose text confirms the round trip
    // finished.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    // The function answers a JSON string, which readTree plus asText unwraps into the URL.
    String url = JSON.readTree(send(browser, "/functions/get_oauth_authorization_url", "['" + uuid + "']").body()).asText();
    HttpResponse<String> callback = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(callback.body().contains("Authorization finished"), callback.body());
  }

  /** A browser session signed in through the SAML log-in. */
  private static HttpClient logIn(String username) throws Exception {
    // The cookie manager keeps the session that the SAML log-in sets; the log-in response itself
    // is discarded.
    HttpClient user = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    user.send(HttpRequest.newBuilder(URI.create(base + "/saml/login")).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("username=" + username)).build(), HttpResponse.BodyHandlers.discarding());
    return user;
  }

  /**
   * Reads /http/echo, takes the first authorization header from the echoed request and cuts off
   * the "Bearer " prefix to get the token.
   */
  private static String bearer(HttpClient user, String uuid) throws Exception {
    JsonNode echo = JSON.readTree(read(user, uuid, "/http/echo").at("/result/body").asText());
    return echo.at("/headers/authorization/0").asText().substring("Bearer ".length());
  }

  /**
   * Calls the HTTP read function with a relative path on the inherited base URL and the uuid as
   * connected system; the client decides which session, and so which user, the read runs as.
   */
  private static JsonNode read(HttpClient user, String uuid, String path) throws Exception {
    return JSON.readTree(send(user, "/functions/integration_httpread_talsatra_internal", "[{'uuid':'oi-oauth','name':'readOAuth'},{'relativePath':'"
        + path + "','authType':'OAuth 2.0','isInheritedUrlOptionSelected':true},{'method':'GET','contentType':''},'" + uuid + "',null]").body());
  }

  /**
   * Turns single quotes into double quotes and hands the body to answer.
   */
  private static JsonNode post(String path, String json) throws Exception {
    return answer(path, json.replace('\'', '"'));
  }

  /**
   * Like post, but sent with the given client so that its session cookies go along, and the raw
   * response is returned.
   */
  private static HttpResponse<String> send(HttpClient client, String path, String json) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json.replace('\'', '"'))).build(), HttpResponse.BodyHandlers.ofString());
  }
}
