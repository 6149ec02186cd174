package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

/**
 * An interface to provide String encryption and decryption functionality. This should be implemented and provided to the
 * DiagnosticExportService if you wish to export secure diagnostics.
 *
 * To generate a key when implementing EncryptionStringService service, it must be a 128-bit AES key, defined by:
 * https://docs.oracle.com/javase/8/docs/api/javax/crypto/spec/SecretKeySpec.html#SecretKeySpec-byte:A-String-
 * A key can be generated through the following code snippet (stored as a byte array):
 *
 *      KeyGenerator kg = KeyGenerator.getInstance("AES");
 *      kg.init(128);
 *      SecretKey sk = kg.generateKey();
 *      return sk.getEncoded();
 *
 * Keys can then be stored and retrieved through manual intervention ("out-of-band") or through obscuring the key in different ways.
 *
 * A simple implementation of EncryptionStringService can be found below. Note - this should be used with shared AES keys but is not the ONLY solution supported
 * by CSTF.
 *
 *    public String encryptToString(String stringToEncrypt) throws EncryptionException {
 *        try {
 *            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
 *            SecretKeySpec key = new SecretKeySpec([INSERT KEY STORED AS BYTE ARRAY], "AES");
 *            cipher.init(Cipher.ENCRYPT_MODE, key);
 *            byte[] stringToEncryptAsBytes = stringToEncrypt.getBytes();
 *            byte[] encryptedData = cipher.doFinal(stringToEncryptAsBytes);
 *            byte[] base64Encoded = Base64.encodeBase64(encryptedData);
 *            return new String(base64Encoded);
 *        } catch (Exception e) {
 *            throw new EncryptionException("Encryption Exception: " + e.getMessage(), e);
 *        }
 *    }
 *
 *    public String decryptFromString(String stringToDecrypt) throws DecryptionException {
 *        try {
 *            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
 *            SecretKeySpec key = new SecretKeySpec([INSERT KEY STORED AS BYTE ARRAY], "AES");
 *            cipher.init(Cipher.DECRYPT_MODE, key);
 *            byte[] stringToDecryptAsBytes = stringToDecrypt.getBytes();
 *            byte[] base64Encoded = Base64.decodeBase64(stringToDecryptAsBytes);
 *            byte[] encryptedData = cipher.doFinal(base64Encoded);
 *            return new String(encryptedData);
 *        } catch (Exception e) {
 *          throw new DecryptionException("Decryption Exception: " + e.getMessage(), e);
 *        }
 *    }
 */
public interface EncryptionStringService {

  /**
   * A method to encrypt secure diagnostics before they are sent out.
   *
   * @param stringToEncrypt  String to be encrypted.
   * @return encrypted String representing diagnostics data
   * @throws EncryptionException  If there is an exception when encrypting the diagnostic.
   */
  String encryptToString(String stringToEncrypt) throws EncryptionException;

  /**
   * A method to be used for decrypting secure export diagnostics (if applicable)
   *
   * @param stringToDecrypt  String to be decrypted.
   * @return decrypted String representing diagnostics data
   * @throws DecryptionException If there is an exception when decrypting the diagnostics report.
   */
  String decryptFromString(String stringToDecrypt) throws DecryptionException;
}
