// Stand-in for the platform: the names of the keys in the platform's key store.
package com.torneno.core.crypto;

public enum KeyAlias {
  ENCRYPTED_FILE
}
