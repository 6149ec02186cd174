// Stand-in for the platform: encrypts text for the platform's own use with the host's key
// (setting encryption.key, base64); encrypted text is base64.
package com.torneno.core.crypto;

import com.torneno.encryption.AesCipher;
import com.torneno.suite.host.HostSettings;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

public class InternalEncryptionStringService {
  private Cryptographer cryptographer() {
    String key = HostSettings.get("encryption.key");
    if (key == null) {
      throw new IllegalStateException("The setting encryption.key is missing");
    }
    return AesCipher.cryptographer();
  }

  public String encryptToString(String plainText) {
    if (plainText == null) {
      return null;
    }
    try {
      return Base64.getEncoder().encodeToString(cryptographer().encrypt(plainText.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new EncryptionException("Encryption failed: " + e.getMessage(), e);
    }
  }

  public String decryptFromString(String encryptedText) {
    if (encryptedText == null) {
      return null;
    }
    try {
      return new String(cryptographer().decrypt(Base64.getDecoder().decode(encryptedText)), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new DecryptionException("Decryption failed: " + e.getMessage(), e);
    }
  }
}
