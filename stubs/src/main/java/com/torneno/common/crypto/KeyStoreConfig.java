// Stand-in for the platform: the key store; every alias uses the host's key (setting encryption.key).
package com.torneno.common.crypto;

import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.encryption.AesCipher;

public class KeyStoreConfig {
  public Cryptographer getCryptographer(KeyAlias alias) {
    return AesCipher.cryptographer();
  }
}
