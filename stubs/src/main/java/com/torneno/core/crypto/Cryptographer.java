// Stand-in for the platform: encrypts and decrypts bytes with one AES key (AES-GCM; the output is a
// random 12-byte IV followed by the sealed bytes).
package com.torneno.core.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographer {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int IV_LENGTH = 12;

  private final SecretKeySpec key;

  public Cryptographer(byte[] key) {
    this.key = new SecretKeySpec(key, "AES");
  }

  public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    byte[] sealed = cipher.doFinal(plain);
    return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
  }

  public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
    return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
  }
}
