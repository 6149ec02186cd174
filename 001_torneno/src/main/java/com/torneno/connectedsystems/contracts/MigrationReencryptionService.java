package com.torneno.connectedsystems.contracts;

import com.torneno.core.expr.portable.Value;

public interface MigrationReencryptionService {

  /**
   * Takes the encrypted string together with its Value and the expected type name.
   */
  Value reencryptValue(String encryptedValue, Value value, String expectedType);

}
