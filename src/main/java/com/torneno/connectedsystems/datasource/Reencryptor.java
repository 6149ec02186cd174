/*
 * Moves a secret from the internal encryption scheme to the one used by EncryptionService. The
 * stored text is wrapped as an ENCRYPTED_TEXT typed value, decrypted by InternalEncryptionService
 * and encrypted again to a string.
 */
package com.torneno.connectedsystems.datasource;

import com.torneno.core.expr.portable.Type;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypedValue;

public class Reencryptor {
	private InternalEncryptionService internalEncryptionService;
	private EncryptionService encryptionService;

	public Reencryptor(InternalEncryptionService internalEncryptionService, EncryptionService encryptionService) {
		this.internalEncryptionService = internalEncryptionService;
		this.encryptionService = encryptionService;
	}

	/**
	 * The plaintext is held only in a local variable between the decrypt and encrypt calls.
	 */
	public String reencrypt(String encryptedText) {
		TypedValue tv = new TypedValue(Type.ENCRYPTED_TEXT.getTypeId(), encryptedText);
		String decryptedPassword = internalEncryptionService.decrypt(tv);
		return encryptionService.encryptToString(decryptedPassword);
	}
}
