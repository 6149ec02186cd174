/*
 * Starts a Jetty server that hosts OAuthTokenServerStandIn on a free port under /suite, then
 * builds a fresh validation store and HttpOAuthTokenRetriever before each test. Each test drives
 * one grant. The authorization code grant runs through the authorization URL function, a raw HTTP
 * GET in place of the browser, and OAuthAuthzResponseHandler. The SAML bearer grant runs through
 * the log-in success listener, and the client credentials and service account grants run through
 * their reaction functions. Test results are read back from the shared store by state or by
 * authorization URL, and tokens from the ConnectedSystemExternalSystemServiceImpl. The
 * suite.serverAndPort property points at the Jetty server for the whole class and is cleared in
 * stop.
 */
package com.torneno.connectedsystems.http.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemServiceImpl;
import com.torneno.connectedsystems.ConnectedSystemServiceImpl;
import com.torneno.connectedsystems.http.audit.OAuthCallbackAuditLogEvent;
import com.torneno.connectedsystems.http.functions.ConnectedSystemGetOAuthResponseFromSessionFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthAuthorizationUrlFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthClientCredentialAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthSamlAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthServiceAccountAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemPersistOAuthTokenReactionFunction;
import com.torneno.connectedsystems.utils.HttpOAuthConfigurationResolver;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.connectedsystems.utils.ConnectedSystemServiceAdapter;
import com.torneno.core.crypto.InternalEncryptionStringService;
import com.torneno.security.auth.saml.oauth.OAuthSamlAuthGrantCsTokenRetrieveToggleSpringConfig;
import com.torneno.suite.host.ContentStoreConfig;
import com.torneno.suite.host.SamlLoginServlet;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.suiteapi.security.auth.TalsatraUserDetails;
import com.torneno.core.API;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.http.ProxyHttpClientBuilder;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suite.standins.OAuthTokenServerStandIn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.context.SecurityContextHolder;

/** The OAuth grants of HTTP connected systems against the start's token server stand-in. */
class OAuthFlowsTest {
  /**
   * One JDK client for every test; its default policy does not follow redirects, which lets
   * authorize read the 302 itself.
   */
  private static final HttpClient BROWSER = HttpClient.newHttpClient();
  private static Server server;
  /**
   * Base URL of the token servlet, known only once the port is; every URL in authDetails is built
   * from it.
   */
  private static String oauth;

  /**
   * Encrypts client secrets and private keys for the details dictionaries, and the same instance
   * is handed to the retriever in wire.
   */
  private final InternalEncryptionService encryption = new InternalEncryptionService();
  private final ConnectedSystemServiceImpl connectedSystems = new ConnectedSystemServiceImpl();
  /**
   * Token store shared within a test by the response handler, the reaction functions and the SAML
   * listener; JUnit makes a new test instance per method, so each test starts with empty token and
   * connected-system services.
   */
  private final ConnectedSystemExternalSystemServiceImpl tokens = new ConnectedSystemExternalSystemServiceImpl(new ExternalSystemService());
  /**
   * Rebuilt in wire before every test, so results stored in one test are never looked up in
   * another.
   */
  private OAuthConfigurationValidationStore store;
  private HttpOAuthTokenRetriever retriever;

  @BeforeAll
  static void start() throws Exception {
    // Inheritable thread-local mode, so threads created after the SAML test sets its
    // authentication copy that context; set once before any test runs.
    SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
    // The stand-in alone, mounted as the start mounts it.
    server = new Server(0);
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/suite");
    handler.addServlet(new ServletHolder(new OAuthTokenServerStandIn()), "/stand-ins/oauth/*");
    server.setHandler(handler);
    server.start();
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // Host and port of this Jetty instance, cleared again in stop.
    System.setProperty("suite.serverAndPort", "localhost:" + port);
    oauth = "http://localhost:" + port + "/suite/stand-ins/oauth";
  }

  @AfterAll
  static void stop() throws Exception {
    System.clearProperty("suite.serverAndPort");
    server.stop();
  }

  @BeforeEach
  void wire() {
    store = new OAuthConfigurationValidationStore();
    // The token retriever is built from plain instances: default SSL, proxy and toggle
    // configuration, a one-thread scheduler and a supplier that returns null.
    BaseOAuthTokenRetriever base = new BaseOAuthTokenRetriever(new CertificateSslContextFactory(), new ProxyConfiguration(),
        new ProxyHttpClientBuilder(new ProxyConfiguration()), new ScheduledThreadPoolExecutor(1), () -> null,
        new FeatureToggleConfiguration(), new FeatureToggleClient());
    retriever = new HttpOAuthTokenRetriever(encryption, base, new OidcEncryptionService());
  }

  /**
   * OAuth 2.0 details for the token servlet: a fixed client id, the given secret encrypted, the
   * authorize and token URLs, and the requested scope; the tests pass wrong-secret to get a
   * refusal and admin to get a denied scope.
   */
  private Dictionary authDetails(String clientSecret, String scope) {
    Map<String, Object> details = new HashMap<>();
    details.put("clientId", "oauth-client-id");
    details.put("clientSecret", encryption.encryptToString(clientSecret));
    details.put("authUrl", oauth + "/authorize");
    details.put("tokenUrl", oauth + "/token");
    details.put("scope", scope);
    // The Java map becomes a platform Dictionary through the default session's type conversion.
    return (Dictionary) Value.valueOf(DefaultSession.getDefaultSession(), details).getValue();
  }

  /**
   * Wraps a Java object as a Value: a Dictionary is typed explicitly as DICTIONARY, and anything
   * else takes whatever type Value.valueOf infers.
   */
  private static Value value(Object javaValue) {
    return javaValue instanceof Dictionary ? Type.DICTIONARY.valueOf(javaValue)
        : Value.valueOf(DefaultSession.getDefaultSession(), javaValue);
  }

  /** The browser at the authorize URL: the stand-in's redirect, as query parameters. */
  private static Map<String, String> authorize(String url) throws Exception {
    // Because redirects are not followed, the authorize endpoint's 302 comes back as is; its
    // Location carries either state and code or error and error_description.
    HttpResponse<String> response = BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(302, response.statusCode());
    Map<String, String> query = new HashMap<>();
    // Parses the Location query as UTF-8 into a map; a missing header makes orElseThrow fail the
    // test, and a repeated name keeps its last value.
    URLEncodedUtils.parse(URI.create(response.headers().firstValue("Location").orElseThrow()), java.nio.charset.StandardCharsets.UTF_8)
        .forEach(p -> query.put(p.getName(), p.getValue()));
    return query;
  }

  /**
   * A new handler on every call, built on this test's store, retriever and token service so that
   * what it records is visible to the lookup and reaction functions.
   */
  private OAuthAuthzResponseHandler handler() {
    return new OAuthAuthzResponseHandler(connectedSystems, store, retriever, tokens, new ServiceContextProvider());
  }

  private ConnectedSystemOAuthAuthorizationUrlFunction authorizationUrlFunction() {
    return new ConnectedSystemOAuthAuthorizationUrlFunction(store, connectedSystems, new HttpOAuthConfigurationResolver());
  }

  @Test
  void unsavedConnectedSystemRoundTripStoresTheTestResult() throws Exception {
    // An empty first argument and a name stand for a connected system that is not saved yet; the
    // returned URL is both the browser's target and the key for the result lookup below.
    String url = authorizationUrlFunction()
        .eval(null, new Value[] {value(""), value("New system"), value(authDetails("oauth-client-secret", "read"))}, null)
        .toString();
    Map<String, String> redirect = authorize(url);
    // For this unsaved-system flow the state must start with v-.
    assertTrue(redirect.get("state").startsWith("v-"));

    // The code goes in the second slot with the error slots null; the denied-scope test fills the
    // slots the other way round.
    handler().handleResponse(redirect.get("state"), redirect.get("code"), null, null, null, OAuthCallbackAuditLogEvent.AuditBuilder.builder());

    // Looks up the stored test result by the same authorization URL and the auth type name.
    Dictionary result = (Dictionary) new ConnectedSystemGetOAuthResponseFromSessionFunction(store)
        .eval(null, new Value[] {value(url), value("OAuth 2.0")}, null).getValue();
    assertEquals("success", result.getAtKey("status"));
    // The flag is held as the integer 1, not as a boolean.
    assertEquals(1, result.getAtKey("isRefreshTokenProvided"));

    // Saved afterwards, the connected system keeps the tokens of its test.
    Value persisted = new ConnectedSystemPersistOAuthTokenReactionFunction(tokens, store)
        .activate(new Value[] {value("cs-saved"), value(url), value(0), value(0), value(0)});
    // activate returns a boolean value; true, together with a refresh token now stored under
    // cs-saved, shows that the test's tokens moved from the store to the saved system.
    assertTrue(persisted.booleanValue());
    assertTrue(tokens.getOAuthRefreshToken("cs-saved").isPresent());
  }

  @Test
  void deniedScopeComesBackAsTheTestError() throws Exception {
    // Scope admin instead of read; the token servlet is expected to redirect with an error rather
    // than a code.
    String url = authorizationUrlFunction()
        .eval(null, new Value[] {value(""), value("New system"), value(authDetails("oauth-client-secret", "admin"))}, null)
        .toString();
    Map<String, String> redirect = authorize(url);

    // No code, and the error and its description from the redirect, as the callback would receive
    // them.
    handler().handleResponse(redirect.get("state"), null, redirect.get("error"), redirect.get("error_description"), null,
        OAuthCallbackAuditLogEvent.AuditBuilder.builder());

    Dictionary result = (Dictionary) new ConnectedSystemGetOAuthResponseFromSessionFunction(store)
        .eval(null, new Value[] {value(url), value("OAuth 2.0")}, null).getValue();
    assertEquals("error", result.getAtKey("status"));
    // The token servlet's error code reaches the result unchanged.
    assertEquals("invalid_scope", result.getAtKey("error"));
  }

  @Test
  void samlLogInGetsTokensForEachSamlBearerConnectedSystem() throws Exception {
    // A SAML bearer connected system that shares the same OAuth details; the ConnectedSystem is
    // built from this dictionary as a typed value.
    Map<String, Object> shared = new HashMap<>();
    shared.put("authType", "OAuth 2.0: SAML Bearer Assertion as Authorization Grant");
    shared.put("authDetails", authDetails("oauth-client-secret", "read"));
    ConnectedSystem cs = new ConnectedSystem(API.valueToTypedValue(Type.DICTIONARY.valueOf(
        Value.valueOf(DefaultSession.getDefaultSession(), shared).getValue())), null, null);
    cs.setName("Claims API");
    cs.setIntegrationType("system.http");
    // Created through the service so that the listener's connected-system retriever can find it;
    // its uuid is the key the tokens are stored under.
    String uuid = connectedSystems.create(cs, null).getUuid();
    // The platform's content store, which the listener's retriever finds the root folder in.
    new AnnotationConfigApplicationContext(ContentStoreConfig.class, ApplicationContextHolder.class);
    // The listener's token handler is built on this test's token service and retriever, and the
    // toggle comes from its Spring config; the last argument is null.
    OAuthSamlAuthGrantLoginSuccessListener listener = new OAuthSamlAuthGrantLoginSuccessListener(new InternalEncryptionStringService(),
        new OAuthSamlAuthGrantConnectedSystemRetrieverImpl(connectedSystems),
        new OAuthSamlTokenHandlerImpl(tokens, retriever, new ConnectedSystemServiceAdapter(connectedSystems, new ConnectedSystemDataMapper())),
        new OAuthSamlAuthGrantCsTokenRetrieveToggleSpringConfig().oAuthSamlAuthGrantCsTokenRetrieveToggle(), null);
    // A user carrying an encrypted SAML assertion for claims.clerk, as the SAML log-in leaves it.
    TalsatraUserDetails user = new TalsatraUserDetails("claims.clerk", "u-1", 2);
    user.setEncryptedSamlAssertion(new InternalEncryptionStringService().encryptToString(SamlLoginServlet.assertion("claims.clerk")));
    UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(user, null, List.of());
    // The security context must hold the authentication before the event is published; finally
    // clears it so later tests on this thread see no user.
    SecurityContextHolder.getContext().setAuthentication(authentication);
    try {
      listener.onApplicationEvent(new InteractiveAuthenticationSuccessEvent(authentication, getClass()));
      assertTrue(tokens.getOAuthAccessToken(uuid).isPresent());
      assertTrue(tokens.getOAuthRefreshToken(uuid).isPresent());
      // The listener must leave no encrypted assertion on the user once it has used it.
      assertFalse(user.getEncryptedSamlAssertion() != null);

      // The SBAF authorize button refreshes the user's token with the stored refresh token.
      String before = tokens.getOAuthAccessToken(uuid).orElseThrow();
      // activate returns the state key; the response stored under it must be a success, and the
      // access token must differ from the one before, showing that a new token was fetched.
      String state = new ConnectedSystemOAuthSamlAuthorizationFunction(tokens, retriever, store)
          .activate(new Value[] {value(authDetails("oauth-client-secret", "read")), value(uuid)}).toString();
      assertTrue(store.getTestResponse(state).orElseThrow().isSuccess());
      assertFalse(before.equals(tokens.getOAuthAccessToken(uuid).orElseThrow()));
    } finally {
      SecurityContextHolder.clearContext();
    }
  }

  @Test
  void clientCredentialsTestStoresTheResponseAndTheSystemToken() {
    // One reaction instance used twice, under two different connected system ids, so the refused
    // call cannot see the first call's token.
    ConnectedSystemOAuthClientCredentialAuthorizationFunction reaction =
        new ConnectedSystemOAuthClientCredentialAuthorizationFunction(retriever, tokens, store);
    // A successful test stores its response under the returned state and saves a system-level
    // access token for cs-cc.
    String state = reaction.activate(new Value[] {value(authDetails("oauth-client-secret", "read")), value("cs-cc")}).toString();
    assertTrue(store.getTestResponse(state).orElseThrow().isSuccess());
    assertTrue(tokens.getOAuthSystemAccessToken("cs-cc").isPresent());

    // With the wrong secret the token servlet refuses: the error unauthorized is stored under the
    // returned state, and cs-cc2 gets no token.
    String refused = reaction.activate(new Value[] {value(authDetails("wrong-secret", "read")), value("cs-cc2")}).toString();
    assertEquals("unauthorized", store.getTestResponse(refused).orElseThrow().getError());
    assertFalse(tokens.getOAuthSystemAccessToken("cs-cc2").isPresent());
  }

  @Test
  void serviceAccountTestSignsAJwtTheStandInAccepts() throws Exception {
    // The POST creates a service account on the token servlet; its JSON body supplies the key and
    // account fields copied into the details below.
    HttpResponse<String> created = BROWSER.send(HttpRequest.newBuilder(URI.create(oauth + "/service-accounts"))
        .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    JsonNode key = new ObjectMapper().readTree(created.body());
    Map<String, Object> details = new HashMap<>();
    // The private key is stored encrypted, as client secrets are.
    details.put("privateKey", encryption.encryptToString(key.get("private_key").asText()));
    details.put("clientEmail", key.get("client_email").asText());
    details.put("clientId", key.get("client_id").asText());
    details.put("tokenUri", key.get("token_uri").asText());
    details.put("privateKeyId", key.get("private_key_id").asText());
    details.put("projectId", key.get("project_id").asText());

    // The function signs a JWT with that key and exchanges it at token_uri; the state it returns
    // indexes the stored result.
    String state = new ConnectedSystemOAuthServiceAccountAuthorizationFunction(retriever, tokens, store, new FeatureToggleConfiguration())
        .activate(new Value[] {value(Value.valueOf(DefaultSession.getDefaultSession(), details).getValue()), value("cs-gsa")}).toString();

    // The message supplier is called only on failure and shows the stored error description.
    assertTrue(store.getTestResponse(state).orElseThrow().isSuccess(), () -> store.getTestResponse(state).get().getErrorDescription());
    assertTrue(tokens.getOAuthSystemAccessToken("cs-gsa").isPresent());
  }
}
