// Stand-in for the platform: the internal encryption service for stored secrets (encrypted text
// values), encrypting with the host's settings' key.
package com.torneno.encryption;

import com.torneno.suiteapi.type.TypedValue;

public class InternalEncryptionService {

  public String encryptToString(String plainText) {
    return AesCipher.encrypt(plainText);
  }

  public String decryptFromString(String cipherText) {
    return AesCipher.decrypt(cipherText);
  }

  /** The plain text of an encrypted-text value, whose value is the cipher text. */
  public String decrypt(TypedValue encrypted) {
    return encrypted == null ? null : AesCipher.decrypt((String) encrypted.getValue());
  }
}
