/*
 * Exposes the internal encryption service to the template framework as a string encryption
 * service. Both methods pass their argument straight through and return the delegate's result, so
 * EncryptionException and DecryptionException reach callers unchanged; the class keeps no state
 * besides the delegate.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.templateframework.functions.EncryptionStringService;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

public class EncryptionStringServiceAdapter implements EncryptionStringService
{
    private final InternalEncryptionService internalEncryptionService;

    public EncryptionStringServiceAdapter(InternalEncryptionService encryptionService)
    {
        this.internalEncryptionService = encryptionService;
    }

    @Override
    public String encryptToString(String plaintext)
            throws EncryptionException
    {
        return internalEncryptionService.encryptToString(plaintext);
    }

    @Override
    public String decryptFromString(String myCypherText)
            throws DecryptionException
    {
        return internalEncryptionService.decryptFromString(myCypherText);
    }
}
