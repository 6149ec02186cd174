// Stand-in for the platform: AES-GCM text encryption with the host's key (setting encryption.key,
// base64), giving base64 of IV and cipher text.
package com.torneno.encryption;

import com.torneno.suite.host.HostSettings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesText {
  private static final SecureRandom RANDOM = new SecureRandom();

  private AesText() {
  }

  public static byte[] encrypt(byte[] plain) {
    try {
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] body = cipher.doFinal(plain);
      return ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Encryption failed", e);
    }
  }

  public static byte[] decrypt(byte[] encrypted) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, encrypted, 0, 12));
      return cipher.doFinal(encrypted, 12, encrypted.length - 12);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalArgumentException("The value cannot be decrypted", e);
    }
  }

  public static String encryptToString(String plain) {
    return plain == null ? null : Base64.getEncoder().encodeToString(encrypt(plain.getBytes(StandardCharsets.UTF_8)));
  }

  public static String decryptFromString(String encrypted) {
    return encrypted == null ? null : new String(decrypt(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
  }

  private static SecretKeySpec key() {
    return new SecretKeySpec(Base64.getDecoder().decode(HostSettings.get("encryption.key")), "AES");
  }
}
