package com.torneno.connectedsystems.migration;

import com.torneno.connectedsystems.contracts.MigrationReencryptionService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.encryption.EncryptionService;

/**
 * Re-encrypts a saved secret: decrypts it with the public encryption service it was saved with and
 * encrypts it again with the internal key. The key name and connected system are for the caller's
 * logs only.
 */
public class MigrationReencryptionServiceAdapter implements MigrationReencryptionService {
  private final EncryptionService encryptionService;
  private final InternalEncryptionService internalEncryptionService;

  public MigrationReencryptionServiceAdapter(EncryptionService encryptionService,
      InternalEncryptionService internalEncryptionService) {
    this.encryptionService = encryptionService;
    this.internalEncryptionService = internalEncryptionService;
  }

  @Override
  public Value reencryptValue(String key, Value value, String connectedSystemUuid) {
    String plain = encryptionService.decryptFromString((String) value.getValue());
    return Type.ENCRYPTED_TEXT.valueOf(internalEncryptionService.encryptToString(plain));
  }
}
