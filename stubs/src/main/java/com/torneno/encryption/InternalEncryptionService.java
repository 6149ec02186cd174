// Stand-in for the platform: encrypts and decrypts text with the host's internal key.
package com.torneno.encryption;

import com.torneno.suiteapi.type.TypedValue;

public class InternalEncryptionService {
  public String encryptToString(String plain) {
    return AesText.encryptToString(plain);
  }

  public String decryptFromString(String encrypted) {
    return AesText.decryptFromString(encrypted);
  }

  /** Decrypts an encrypted-text value. */
  public String decrypt(TypedValue encrypted) {
    return encrypted == null || encrypted.getValue() == null ? null : decryptFromString(String.valueOf(encrypted.getValue()));
  }
}
