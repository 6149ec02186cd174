// Stand-in for the platform: decrypts the stored OpenID Connect client secret.
package com.torneno.security.auth.oidc;

import com.torneno.encryption.AesCipher;

public class OidcEncryptionService {
  public String decryptFromString(String encrypted) {
    return AesCipher.decrypt(encrypted);
  }
}
