// Stand-in for the platform: the public encryption service (same key and cipher as the internal one).
package com.torneno.suiteapi.encryption;

import com.torneno.encryption.AesText;
import com.torneno.suiteapi.type.TypedValue;

public class EncryptionService {
  public String encryptToString(String plain) {
    return AesText.encryptToString(plain);
  }

  public String decryptFromString(String encrypted) {
    return AesText.decryptFromString(encrypted);
  }

  public String decrypt(TypedValue encrypted) {
    return encrypted == null || encrypted.getValue() == null ? null : decryptFromString(String.valueOf(encrypted.getValue()));
  }
}
