// Stand-in for the platform's SAML log-in: POST /suite/saml/login with username (and optionally roles,
// comma-separated) plays the identity provider and the platform's assertion consumer. It issues a
// SAML 2.0 assertion for the user (issuer standins.saml.entityId, valid standins.saml.validSeconds),
// signs the user in on this HTTP session with the assertion kept encrypted in the user's details,
// and publishes Spring Security's InteractiveAuthenticationSuccessEvent, as a log-in does. With OpenID
// Connect on for HTTP connected systems, it also plays the platform's OpenID Connect sign-in: the user's
// tokens from the provider "oidc" (a SAML 2.0 bearer grant to its token URI), kept under the key the
// OpenID Connect connected systems read (httpConnSystem.oidc.oidc).
// POST /suite/saml/AssertionConsumer?authID=... does the same for the SBAF authorize button: it
// hands the new assertion to the project's SbafCsAuthzButtonTokenManager for that authID.
package com.torneno.suite.host;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.http.oauth.OAuthTokenResponse;
import com.torneno.connectedsystems.http.oauth.SbafCsAuthzButtonTokenManager;
import com.torneno.core.crypto.InternalEncryptionStringService;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suiteapi.security.auth.TalsatraUserDetails;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.web.util.HtmlUtils;

public final class SamlLoginServlet extends HttpServlet {
  private final ApplicationContext context;
  private final InternalEncryptionStringService encryption;

  SamlLoginServlet(ApplicationContext context) {
    this.context = context;
    this.encryption = context.getBean(InternalEncryptionStringService.class);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String username = request.getParameter("username");
    if (username == null || username.isBlank()) {
      response.sendError(400, "username is missing");
      return;
    }
    String assertion = assertion(username);
    String path = request.getPathInfo() == null ? "" : request.getPathInfo();
    response.setContentType("application/json");
    if ("/AssertionConsumer".equals(path) && request.getParameter("authID") != null) {
      SbafCsAuthzButtonTokenManager manager = context.getBeanProvider(SbafCsAuthzButtonTokenManager.class).getIfAvailable();
      if (manager == null) {
        response.sendError(503, "No SBAF token manager in the context");
        return;
      }
      manager.retrieveAndPersistToken(request.getParameter("authID"), assertion);
      response.getWriter().write("{\"authID\":\"" + HtmlUtils.htmlEscape(request.getParameter("authID")) + "\"}");
      return;
    }
    TalsatraUserDetails user = new TalsatraUserDetails(username, UUID.nameUUIDFromBytes(username.getBytes()).toString(),
        Integer.parseInt(HostSettings.get("current.user.accessLevel", "3")));
    String roles = request.getParameter("roles");
    user.setRoles(roles == null ? Set.of(SystemRoleAeImpl.DESIGNER.getName())
        : Arrays.stream(roles.split(",")).map(String::trim).collect(Collectors.toSet()));
    user.setEncryptedSamlAssertion(encryption.encryptToString(assertion));
    UsernamePasswordAuthenticationToken authentication =
        new UsernamePasswordAuthenticationToken(user, null, AuthorityUtils.NO_AUTHORITIES);
    SecurityContextHolder.getContext().setAuthentication(authentication);
    request.getSession(true);
    context.publishEvent(new InteractiveAuthenticationSuccessEvent(authentication, getClass()));
    signInToOpenIdConnect(assertion);
    response.getWriter().write("{\"username\":\"" + HtmlUtils.htmlEscape(username) + "\",\"saml\":true}");
  }

  /** Keeps the signed-in user's tokens from the OpenID Connect provider "oidc", when it is on and set up. */
  private void signInToOpenIdConnect(String assertion) throws IOException {
    Optional<OidcSettings> oidc = context.getBean(OidcSettingsService.class).getOidcSettingsByFriendlyName("oidc");
    ClientRegistration registration = context.getBean(ClientRegistrationRepository.class).findByRegistrationId("oidc");
    if (!context.getBean(OidcConfiguration.class).isEnabledForHttpConnectedSystems() || oidc.isEmpty() || registration == null) {
      return;
    }
    OAuthTokenResponse tokens = context.getBean(HttpOAuthTokenRetriever.class).retrieveSAMLToken(new OAuthConfiguration()
        .setClientId(oidc.get().getClientId()).setClientSecret(oidc.get().getClientSecret()).setScope(oidc.get().getScopes())
        .setTokenRequestUrl(registration.getProviderDetails().getTokenUri()), assertion);
    if (tokens.isSuccess()) {
      try {
        context.getBean(ConnectedSystemExternalSystemService.class)
            .persistToken("httpConnSystem.oidc.oidc", tokens.getAccessToken(), tokens.getExpiresIn(), tokens.getRefreshToken());
      } catch (ObjectNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** A SAML 2.0 assertion (unsigned) naming the user. */
  public static String assertion(String username) {
    Instant now = Instant.now();
    return "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID()
        + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + HostSettings.get("standins.saml.entityId", "")
        + "</saml:Issuer><saml:Subject><saml:NameID>" + HtmlUtils.htmlEscape(username) + "</saml:NameID></saml:Subject>"
        + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\""
        + now.plusSeconds(Long.parseLong(HostSettings.get("standins.saml.validSeconds", "300"))) + "\"/></saml:Assertion>";
  }
}
