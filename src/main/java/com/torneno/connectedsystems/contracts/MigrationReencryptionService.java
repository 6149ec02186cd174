package com.torneno.connectedsystems.contracts;

import com.torneno.core.expr.portable.Value;

public interface MigrationReencryptionService {

  /**
   * Re-encrypts the encrypted value stored under key in the connected system with this uuid.
   */
  Value reencryptValue(String key, Value value, String uuid);

}
