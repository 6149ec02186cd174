/*
 * Decrypts stored secrets in OAuth and GSA configurations, then hands each token request to a
 * BaseOAuthTokenRetriever, which does the actual retrieval. Every public method follows the same
 * order, decrypt first and delegate second, so the delegate only sees plaintext secrets. Client
 * secrets are decrypted with InternalEncryptionService, except on the OpenID Connect refresh path,
 * which uses OidcEncryptionService. For GSA, the encrypted PEM key string is decrypted and parsed
 * into an RSA PrivateKey, which is written onto the configuration before delegation.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.encryption.InternalEncryptionService;
import com.torneno.security.auth.oidc.OidcEncryptionService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class HttpOAuthTokenRetriever implements OAuthTokenRetriever {

  private static final Logger LOG = Logger.getLogger(HttpOAuthTokenRetriever.class);

  private final InternalEncryptionService encryptionService;
  private final BaseOAuthTokenRetriever baseOAuthTokenRetriever;
  private final OidcEncryptionService oidcEncryptionService;

  public HttpOAuthTokenRetriever(
      InternalEncryptionService encryptionService,
      BaseOAuthTokenRetriever baseOAuthTokenRetriever,
      OidcEncryptionService oidcEncryptionService) {
    this.encryptionService = encryptionService;
    this.baseOAuthTokenRetriever = baseOAuthTokenRetriever;
    this.oidcEncryptionService = oidcEncryptionService;
  }

  @Override
  public OAuthTokenResponse retrieveToken(OAuthConfiguration oAuthConfiguration, String authorizationCode, String redirectUrl)
      throws UnsupportedEncodingException {
    // The delegate receives the configuration returned by setClientSecret with the decrypted
    // value; a null stored secret becomes "".
    final OAuthConfiguration decryptedOAuthConfiguration = decryptClientSecret(oAuthConfiguration);
    return baseOAuthTokenRetriever.retrieveToken(decryptedOAuthConfiguration, authorizationCode, redirectUrl);
  }

  @Override
  public OAuthTokenResponse retrieveSystemToken(OAuthConfiguration oAuthConfiguration) throws UnsupportedEncodingException {
    final OAuthConfiguration decryptedOAuthConfiguration = decryptClientSecret(oAuthConfiguration);
    return baseOAuthTokenRetriever.retrieveSystemToken(decryptedOAuthConfiguration);
  }

  @Override
  public OAuthTokenResponse retrieveGsaToken(GSAConfiguration gsaOAuthConfiguration) {
    // Must run before delegation because it fills in the PrivateKey that the delegate reads from
    // the configuration. A parse failure does not stop the call, and the delegate then gets a null
    // key.
    generatePrivateKey(gsaOAuthConfiguration);
    return baseOAuthTokenRetriever.retrieveGsaToken(gsaOAuthConfiguration);
  }

  /**
   * Decrypts getGsaPrivateKeyString, reads the first PEM block, treats its body as PKCS#8 and
   * builds an RSA key from it. Any IOException, InvalidKeySpecException or
   * NoSuchAlgorithmException is logged and leaves the key null.
   */
  private void generatePrivateKey(GSAConfiguration config) {
    PrivateKey privateKey = null;
    
    try {
      String privateKeyString = config.getGsaPrivateKeyString();
      privateKeyString = decrypt(privateKeyString);
      
      // Stored keys may carry escaped newlines, which the PEM reader needs as real line breaks
      PemReader pemReader = new PemReader(
        new InputStreamReader(
            new ByteArrayInputStream(privateKeyString.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8
        ));

      // PemReader returns null when it finds no PEM block, for example when the decrypted string
      // is "". That case becomes an IOException so the same catch handles it as any other read
      // error.
      PemObject pemObject = pemReader.readPemObject();
      if (pemObject != null) {
        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(pemObject.getContent());
        // The PEM body is the DER bytes between the header and footer lines. PKCS8EncodedKeySpec
        // expects an unencrypted PKCS#8 structure, so a body in another encoding raises
        // InvalidKeySpecException here.
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(privKeySpec);
      } else {
        throw new IOException("Error reading private key");
      }
    } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException e) {
      LOG.error("Could not generate the private key", e);
    }
    
    // Runs after the catch, so config always receives a value: either the parsed key or null.
    config.setGsaPrivateKey(privateKey);
  }

  @Override
  public OAuthTokenResponse refreshToken(OAuthConfiguration oAuthConfiguration, String refreshToken)
      throws UnsupportedEncodingException {
    final OAuthConfiguration decryptedOAuthConfiguration = decryptClientSecret(oAuthConfiguration);
    return baseOAuthTokenRetriever.refreshToken(decryptedOAuthConfiguration, refreshToken);
  }

  @Override
  public OAuthTokenResponse refreshSAMLToken(OAuthConfiguration oAuthConfiguration, String refreshToken)
      throws UnsupportedEncodingException {
    final OAuthConfiguration decryptedOAuthConfiguration = decryptClientSecret(oAuthConfiguration);
    return baseOAuthTokenRetriever.refreshSAMLToken(decryptedOAuthConfiguration, refreshToken);
  }

  @Override
  public OAuthTokenResponse refreshOpenIdConnectToken(OAuthConfiguration oAuthConfiguration, String refreshToken)
      throws UnsupportedEncodingException {
    // OpenID Connect client secrets are decrypted with the OIDC encryption service, so this path
    // uses its own helper and not decryptClientSecret.
    final OAuthConfiguration decryptedOAuthConfiguration = decryptOpenIdConnectClientSecret(oAuthConfiguration);
    return baseOAuthTokenRetriever.refreshOpenIdConnectToken(decryptedOAuthConfiguration, refreshToken);
  }

  @Override
  public OAuthTokenResponse retrieveSAMLToken(
      OAuthConfiguration oAuthConfiguration, String samlAssertion) throws UnsupportedEncodingException {
    final OAuthConfiguration decryptedOAuthConfiguration = decryptClientSecret(oAuthConfiguration);
    return baseOAuthTokenRetriever.retrieveSAMLToken(decryptedOAuthConfiguration, samlAssertion);
  }

  private OAuthConfiguration decryptClientSecret(OAuthConfiguration oAuthConfiguration) {
    final String decryptedClientSecret = decrypt(oAuthConfiguration.getClientSecret());
    return oAuthConfiguration.setClientSecret(decryptedClientSecret);
  }

  private OAuthConfiguration decryptOpenIdConnectClientSecret(OAuthConfiguration oAuthConfiguration) {
    final String decryptedClientSecret = decryptOpenIdConnect(oAuthConfiguration.getClientSecret());
    return oAuthConfiguration.setClientSecret(decryptedClientSecret);
  }

  /**
   * Maps a null input, and a null result from the OIDC service, to "". Callers therefore never get
   * null.
   */
  private String decryptOpenIdConnect(String encryptedValue) {
    if (encryptedValue == null) {
      return "";
    }

    final String value = oidcEncryptionService.decryptFromString(encryptedValue);

    return value == null ? "" : value;
  }

  /**
   * Same null handling as decryptOpenIdConnect, but uses the internal encryption service. Example:
   * a configuration with no stored secret reaches the delegate with clientSecret "".
   */
  private String decrypt(String encryptedValue) {
    if (encryptedValue == null) {
      return "";
    }

    final String value = encryptionService.decryptFromString(encryptedValue);

    return value == null ? "" : value;
  }
}
