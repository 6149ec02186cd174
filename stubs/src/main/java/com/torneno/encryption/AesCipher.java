// Stand-in for the platform: AES-GCM encryption with the key of the host's settings
// (encryption.key, base64). Cipher text is base64 of a random 12-byte IV followed by the sealed bytes.
package com.torneno.encryption;

import com.torneno.core.crypto.Cryptographer;
import com.torneno.suite.host.HostSettings;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

public final class AesCipher {
  private AesCipher() {
  }

  public static String encrypt(String plainText) {
    if (plainText == null) {
      return null;
    }
    try {
      return Base64.getEncoder().encodeToString(cryptographer().encrypt(plainText.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new EncryptionException("Encryption failed", e);
    }
  }

  public static String decrypt(String cipherText) {
    if (cipherText == null) {
      return null;
    }
    try {
      return new String(cryptographer().decrypt(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new DecryptionException("Decryption failed", e);
    }
  }

  /** The cryptographer of the host's key (setting encryption.key, base64). */
  public static Cryptographer cryptographer() {
    return new Cryptographer(Base64.getDecoder().decode(HostSettings.get("encryption.key")));
  }
}
