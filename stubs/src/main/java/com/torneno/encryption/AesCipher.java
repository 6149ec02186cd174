// Stand-in for the platform: AES-GCM encryption with the key of the host's settings
// (encryption.key, base64). Cipher text is base64 of a random 12-byte IV followed by the sealed bytes.
package com.torneno.encryption;

import com.torneno.suite.host.HostSettings;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int IV_LENGTH = 12;

  private AesCipher() {
  }

  public static String encrypt(String plainText) {
    if (plainText == null) {
      return null;
    }
    try {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    } catch (GeneralSecurityException e) {
      throw new EncryptionException("Encryption failed", e);
    }
  }

  public static String decrypt(String cipherText) {
    if (cipherText == null) {
      return null;
    }
    try {
      byte[] all = Base64.getDecoder().decode(cipherText);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
      return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new DecryptionException("Decryption failed", e);
    }
  }

  private static SecretKeySpec key() {
    return new SecretKeySpec(Base64.getDecoder().decode(HostSettings.get("encryption.key")), "AES");
  }
}
