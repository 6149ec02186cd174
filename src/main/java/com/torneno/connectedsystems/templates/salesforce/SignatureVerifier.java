package com.torneno.connectedsystems.templates.salesforce;

import com.torneno.connectedsystems.templates.salesforce.authenticator.SignatureVerifierConfigurationException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper for checking the HMAC signature in a Salesforce OAuth token response; it cannot be
 * instantiated.
 */
public class SignatureVerifier {

  private static final String HMAC_ALGORITHM = "HmacSHA256";
  private static final Logger logger = LoggerFactory.getLogger(SignatureVerifier.class);

  private SignatureVerifier() {
  }

  /**
   *
   * Algorithm:
   *  1. Concatenate the id attribute value with the issued_at value.
   *  2. Calculate the HMAC SHA256 of that data using the client secret as the key.
   *  3. Compare the result with the base64 decoded signature.
   *
   * @param responseMap Map of response from Salesforce when the signing in with OAuth
   * @param clientSecret Secret of Talsatra Connected System client
   * @return true if signature is valid, false otherwise.
   * @throws SignatureVerifierConfigurationException if there is a configuration error with signature verification
   */
  public static boolean verifySignature(Map<String, Object> responseMap, String clientSecret)
      throws SignatureVerifierConfigurationException {
    // The response must hold a signature string; a missing entry fails here before any HMAC work.
    String signatureBase64 = (String) responseMap.get("signature");
    byte[] signature = Base64.getDecoder().decode(signatureBase64.getBytes());
    String issuedAt = (String) responseMap.get("issued_at");
    String id = (String) responseMap.get("id");
    // Order matters: the signed data is id followed by issued_at, with no separator.
    String data = id + issuedAt;
    try {
      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      SecretKeySpec secret_key = new SecretKeySpec(clientSecret.getBytes(), HMAC_ALGORITHM);
      mac.init(secret_key);
      byte[] messageDigest = mac.doFinal(data.getBytes());
      // Compares raw bytes, so the decoded signature must match the digest exactly in length and
      // content.
      return Arrays.equals(signature, messageDigest);
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      // Both checked exceptions are rethrown as a configuration error; a signature mismatch
      // returns false instead.
      logger.error(String.format("Error in SignatureVerifier: %s", e.getMessage()));
      throw new SignatureVerifierConfigurationException(e);
    }
  }
}
