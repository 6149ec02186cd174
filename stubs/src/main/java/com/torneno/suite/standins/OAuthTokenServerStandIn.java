// Stand-in for an outside service: an OAuth 2.0 authorization server and the API it protects,
// served by the start under /suite/stand-ins/oauth (a connected system's authorize and token URLs).
// Its one client comes from the host's settings (standins.oauth.clientId/clientSecret), the scopes it
// grants from standins.oauth.scopes, the access token lifetime from standins.oauth.tokenTtlSeconds.
//   GET  /authorize  response_type=code, client_id, redirect_uri, scope, state: redirects to
//                    redirect_uri with code and state, or with error (and state)
//   POST /token      grants authorization_code, refresh_token, client_credentials, SAML 2.0 bearer
//                    (an assertion of the SAML log-in stand-in) and JWT bearer (a key of one of its
//                    service accounts, RS256); client authentication by Basic header or body
//   POST /revoke     token: revokes an access or refresh token (RFC 7009)
//   POST /service-accounts  creates a service account and answers its key file (JSON)
//   GET  /resource   the protected API: 200 with the token's subject and scope, or 401
package com.torneno.suite.standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.suite.host.HostSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OAuthTokenServerStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
  static final String SAML_GRANT = "urn:ietf:params:oauth:grant-type:saml2-bearer";
  static final String JWT_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

  /** What a code or token was issued for. */
  private static final class Grant {
    final String clientId;
    final String subject;
    final String scope;
    final String redirectUri;
    final Instant expires;

    Grant(String clientId, String subject, String scope, String redirectUri, Instant expires) {
      this.clientId = clientId;
      this.subject = subject;
      this.scope = scope;
      this.redirectUri = redirectUri;
      this.expires = expires;
    }
  }

  private final Map<String, Grant> codes = new ConcurrentHashMap<>();
  private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
  private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
  private final Map<String, PublicKey> serviceAccounts = new ConcurrentHashMap<>();

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = path(request);
    if ("/authorize".equals(path)) {
      authorize(request, response);
    } else if ("/resource".equals(path)) {
      resource(request, response);
    } else {
      response.sendError(404);
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = path(request);
    if ("/token".equals(path)) {
      token(request, response);
    } else if ("/revoke".equals(path)) {
      String token = request.getParameter("token");
      if (token != null) {
        accessTokens.remove(token);
        refreshTokens.remove(token);
      }
      response.setStatus(200);
    } else if ("/service-accounts".equals(path)) {
      createServiceAccount(request, response);
    } else {
      response.sendError(404);
    }
  }

  private void authorize(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String redirectUri = request.getParameter("redirect_uri");
    String clientId = request.getParameter("client_id");
    if (redirectUri == null || !setting("clientId").equals(clientId)) {
      // Without a known client and its redirect URI there is nowhere safe to send the user.
      answer(response, 400, error("invalid_request", "Unknown client or missing redirect_uri"));
      return;
    }
    String state = request.getParameter("state");
    String scope = request.getParameter("scope");
    StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
    if (!"code".equals(request.getParameter("response_type"))) {
      location.append("error=unsupported_response_type");
    } else if (!grantable(scope)) {
      location.append("error=invalid_scope&error_description=").append(encode("Scope not granted: " + scope));
    } else {
      String code = newToken();
      codes.put(code, new Grant(clientId, setting("user"), scope, redirectUri, Instant.now().plusSeconds(600)));
      location.append("code=").append(code);
    }
    if (state != null) {
      location.append("&state=").append(encode(state));
    }
    response.sendRedirect(location.toString());
  }

  private void token(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String grantType = request.getParameter("grant_type");
    if (JWT_GRANT.equals(grantType)) {
      jwtBearer(request.getParameter("assertion"), response);
      return;
    }
    String[] client = clientCredentials(request);
    if (client == null || !setting("clientId").equals(client[0]) || !setting("clientSecret").equals(client[1])) {
      answer(response, 401, error("invalid_client", "Client authentication failed"));
      return;
    }
    String scope = request.getParameter("scope");
    if (grantType == null) {
      answer(response, 400, error("invalid_request", "grant_type is missing"));
    } else if (grantType.equals("authorization_code")) {
      Grant grant = codes.remove(String.valueOf(request.getParameter("code")));
      if (grant == null || grant.expires.isBefore(Instant.now()) || !grant.clientId.equals(client[0])
          || !grant.redirectUri.equals(request.getParameter("redirect_uri"))) {
        answer(response, 400, error("invalid_grant", "The code is invalid, used, expired or for another redirect_uri"));
      } else {
        issue(response, client[0], grant.subject, grant.scope, true);
      }
    } else if (grantType.equals("refresh_token")) {
      Grant grant = refreshTokens.get(String.valueOf(request.getParameter("refresh_token")));
      if (grant == null || !grant.clientId.equals(client[0])) {
        answer(response, 400, error("invalid_grant", "The refresh token is invalid or revoked"));
      } else {
        issue(response, client[0], grant.subject, grant.scope, false);
      }
    } else if (grantType.equals("client_credentials")) {
      if (!grantable(scope)) {
        answer(response, 400, error("invalid_scope", "Scope not granted: " + scope));
      } else {
        issue(response, client[0], client[0], scope, false);
      }
    } else if (grantType.equals(SAML_GRANT)) {
      String subject = samlSubject(request.getParameter("assertion"));
      if (subject == null) {
        answer(response, 400, error("invalid_grant", "The assertion is invalid, expired or from an unknown issuer"));
      } else {
        issue(response, client[0], subject, scope, true);
      }
    } else {
      answer(response, 400, error("unsupported_grant_type", grantType));
    }
  }

  /** The JWT bearer grant of a service account: RS256 over header.claims with the account's key. */
  private void jwtBearer(String assertion, HttpServletResponse response) throws IOException {
    String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
    if (parts.length != 3) {
      answer(response, 400, error("invalid_grant", "The assertion is not a JWT"));
      return;
    }
    JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
    PublicKey key = serviceAccounts.get(claims.path("iss").asText());
    boolean valid = false;
    if (key != null) {
      try {
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(key);
        rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        valid = rs256.verify(Base64.getUrlDecoder().decode(parts[2]));
      } catch (GeneralSecurityException | IllegalArgumentException e) {
        valid = false;
      }
    }
    if (!valid) {
      answer(response, 400, error("invalid_grant", "Invalid JWT signature or unknown service account"));
    } else if (claims.path("exp").asLong() < Instant.now().getEpochSecond()) {
      answer(response, 400, error("invalid_grant", "Invalid JWT: token must be a short-lived token"));
    } else {
      issue(response, null, claims.path("iss").asText(), claims.path("scope").asText(null), false);
    }
  }

  private void createServiceAccount(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String name = request.getParameter("name") == null ? "svc-" + UUID.randomUUID().toString().substring(0, 8) : request.getParameter("name");
    String email = name + "@standin.iam.example";
    KeyPair pair;
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      pair = generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    serviceAccounts.put(email, pair.getPublic());
    String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
        .encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    String base = request.getRequestURL().toString().replaceFirst("/service-accounts$", "");
    ObjectNode key = JSON.createObjectNode()
        .put("type", "service_account")
        .put("project_id", "standin-project")
        .put("private_key_id", UUID.randomUUID().toString().replace("-", ""))
        .put("private_key", pem)
        .put("client_email", email)
        .put("client_id", String.valueOf(Math.abs(email.hashCode())))
        .put("token_uri", base + "/token");
    answer(response, 200, key);
  }

  private void resource(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String header = request.getHeader("Authorization");
    Grant grant = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
    if (grant == null || grant.expires.isBefore(Instant.now())) {
      response.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
      answer(response, 401, error("invalid_token", "The access token is missing, invalid or expired"));
      return;
    }
    answer(response, 200, JSON.createObjectNode().put("subject", grant.subject).put("scope", grant.scope));
  }

  private void issue(HttpServletResponse response, String clientId, String subject, String scope, boolean withRefreshToken)
      throws IOException {
    long ttl = Long.parseLong(setting("tokenTtlSeconds"));
    String accessToken = newToken();
    accessTokens.put(accessToken, new Grant(clientId, subject, scope, null, Instant.now().plusSeconds(ttl)));
    ObjectNode body = JSON.createObjectNode().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", ttl);
    if (scope != null) {
      body.put("scope", scope);
    }
    if (withRefreshToken) {
      String refreshToken = newToken();
      refreshTokens.put(refreshToken, new Grant(clientId, subject, scope, null, Instant.MAX));
      body.put("refresh_token", refreshToken);
    }
    answer(response, 200, body);
  }

  /** The subject of a SAML 2.0 assertion (base64url) from the configured issuer that has not expired. */
  private static String samlSubject(String encoded) {
    if (encoded == null) {
      return null;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getUrlDecoder().decode(encoded)));
      String issuer = text(doc, "Issuer");
      String subject = text(doc, "NameID");
      NodeList conditions = doc.getElementsByTagNameNS(SAML_NS, "Conditions");
      String notOnOrAfter = conditions.getLength() == 0 ? null : ((Element) conditions.item(0)).getAttribute("NotOnOrAfter");
      if (!HostSettings.get("standins.saml.entityId", "").equals(issuer) || subject == null
          || notOnOrAfter == null || Instant.parse(notOnOrAfter).isBefore(Instant.now())) {
        return null;
      }
      return subject;
    } catch (Exception e) {
      return null;
    }
  }

  private static String text(Document doc, String localName) {
    NodeList nodes = doc.getElementsByTagNameNS(SAML_NS, localName);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  /** Basic header first, else client_id and client_secret in the body. */
  private static String[] clientCredentials(HttpServletRequest request) {
    String header = request.getHeader("Authorization");
    if (header != null && header.startsWith("Basic ")) {
      String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }
    String id = request.getParameter("client_id");
    return id == null ? null : new String[] {id, request.getParameter("client_secret")};
  }

  private static boolean grantable(String scope) {
    if (scope == null || scope.isBlank()) {
      return true;
    }
    Set<String> granted = new HashSet<>(Arrays.asList(setting("scopes").split("[ ,]+")));
    return granted.containsAll(Arrays.asList(scope.trim().split("[ ,]+")));
  }

  private static String setting(String name) {
    return HostSettings.get("standins.oauth." + name, "");
  }

  private static String newToken() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String path(HttpServletRequest request) {
    return request.getPathInfo() == null ? "" : request.getPathInfo();
  }

  private static ObjectNode error(String error, String description) {
    return JSON.createObjectNode().put("error", error).put("error_description", description);
  }

  private static void answer(HttpServletResponse response, int status, JsonNode body) throws IOException {
    response.setStatus(status);
    response.setContentType("application/json");
    response.setHeader("Cache-Control", "no-store");
    JSON.writeValue(response.getOutputStream(), body);
  }
}
