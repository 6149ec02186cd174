// Stand-in for the platform: the id of the function that turns encrypted text written into an
// expression back into an Encrypted Text value.
package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

public final class HashToEncryptedValue {
  public static final Id FN_ID = new Id(Domain.SYS, "hashtoencryptedvalue");

  private HashToEncryptedValue() {
  }
}
