/*
 * Trades a connected system's stored credentials for a Salesforce access token and returns any
 * failure as an authorization error rather than letting it escape. getAccessToken wraps
 * requestAccessToken, which builds a form-encoded POST and sends it through an HTTP client set up
 * with the execution context's proxy data. requestAccessToken either returns the access_token of a
 * 200 answer whose signature checks out, or throws one of this package's exception types. The
 * single catch hands every exception to SalesforceUpExceptionToIntegrationErrorMapper, which
 * chooses the designer error and the execution error for it.
 */
package com.torneno.connectedsystems.templates.salesforce.authenticator;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templates.salesforce.SalesforceUpExceptionToIntegrationErrorMapper;
import com.torneno.connectedsystems.templates.salesforce.SalesforceUsernamePasswordConnectedSystem;
import com.torneno.connectedsystems.templates.salesforce.SignatureVerifier;
import com.torneno.connectedsystems.templates.salesforce.integrations.ProxyDataConverter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Gets an access token with the OAuth username-password flow: POSTs the connected system's client
 * id and secret, username, and password followed by the security token to
 * {instanceURL}/services/oauth2/token, checks the signature of the answer and maps each failure to
 * an error for the designer and one for the execution.
 */
public class UsernamePasswordAuthenticator {
  private static final String TOKEN_PATH = "/services/oauth2/token";

  /**
   * Never throws, because the catch takes any Exception. A runtime error, such as a
   * NullPointerException from a missing instanceURL, also comes back as an error response.
   */
  public AuthorizationResponse<IntegrationError> getAccessToken(SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext) {
    try {
      return AuthorizationResponse.success(requestAccessToken(connectedSystemConfiguration, executionContext));
    } catch (Exception e) {
      // The mapper is built for each call with the execution context. Its pair of errors is passed
      // on unchanged: the designer error first, then the execution error.
      ErrorTuple<IntegrationError> error = new SalesforceUpExceptionToIntegrationErrorMapper(executionContext)
          .getErrorForException(e);
      return AuthorizationResponse.error(error.getDesignerError(), error.getExecutionError());
    }
  }

  /**
   * Returns the access_token of a signed 200 answer, and throws for every other outcome. The
   * status is tested in this order: 200, then 407, then any 3xx, then a body with an OAuth "error"
   * field, and otherwise the raw status and body.
   */
  private String requestAccessToken(SimpleConfiguration cs, ExecutionContext executionContext) throws Exception {
    String instanceUrl = ((String) cs.getValue("instanceURL")).replaceAll("/+$", "");
    String clientSecret = cs.getValue("clientSecret");
    String password = (String) cs.getValue(SalesforceUsernamePasswordConnectedSystem.INSTANCE_PASSWORD);
    String securityToken = cs.getValue(SalesforceUsernamePasswordConnectedSystem.SECURITY_TOKEN);

    HttpPost post = new HttpPost(instanceUrl + TOKEN_PATH);
    // The security token is appended straight to the password, so "pw" with token "ABC" is sent as
    // "pwABC". A null token adds nothing. The form is encoded as UTF-8.
    post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
        new BasicNameValuePair("grant_type", "password"),
        new BasicNameValuePair("client_id", cs.getValue("clientId")),
        new BasicNameValuePair("client_secret", clientSecret),
        new BasicNameValuePair("username", cs.getValue(SalesforceUsernamePasswordConnectedSystem.INSTANCE_USERNAME)),
        new BasicNameValuePair("password", password + (securityToken == null ? "" : securityToken))),
        StandardCharsets.UTF_8));

    // Try-with-resources closes the client whether the call returns or throws, so the body has to
    // be read inside the block.
    try (InternalHttpClient client = new InternalHttpClientBase(
        ProxyDataConverter.convert(executionContext.getProxyConfigurationData()))) {
      HttpResponse response = client.execute(post);
      int status = response.getStatusLine().getStatusCode();
      // A response without an entity counts as an empty body. For a 200 answer, an empty body
      // makes parse throw IOException.
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

      if (status == HttpStatus.SC_OK) {
        Map<String, Object> token = parse(body);
        // The token is returned only after SignatureVerifier accepts the parsed answer against the
        // same client secret that was sent in the form.
        if (!SignatureVerifier.verifySignature(token, clientSecret)) {
          throw new InvalidSignatureException();
        }
        return (String) token.get("access_token");
      }
      // 407 is tested before the redirect range and the body, so a proxy refusal is reported as
      // such even when the proxy sends a body.
      if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
        throw new ProxyAuthenticationRequiredException();
      }
      // Any 3xx status, such as 302, ends here carrying the Location header value, or null when no
      // such header is present.
      if (status >= 300 && status < 400) {
        Header location = response.getFirstHeader("Location");
        throw new SalesforceRedirectException(location == null ? null : location.getValue());
      }
      // Parsed leniently because error bodies need not be JSON. A body such as
      // {"error":"invalid_grant","error_description":"authentication failure"} becomes
      // SalesforceUpException. Anything else falls through with its status and raw body.
      Map<String, Object> error = parseQuietly(body);
      if (error != null && error.get("error") != null) {
        throw new SalesforceUpException(String.valueOf(error.get("error")), (String) error.get("error_description"));
      }
      throw new UnknownUsernamePasswordError(status, body);
    }
  }

  /**
   * A new ObjectMapper is made for each call. A body that cannot be read as a JSON object throws
   * IOException.
   */
  private static Map<String, Object> parse(String body) throws IOException {
    return new ObjectMapper().readValue(body, new TypeReference<Map<String, Object>>() { });
  }

  /**
   * Returns null instead of throwing, so the error path can still end in
   * UnknownUsernamePasswordError.
   */
  private static Map<String, Object> parseQuietly(String body) {
    try {
      return parse(body);
    } catch (IOException e) {
      return null;
    }
  }
}
