// Stand-in for the platform: gives the datatype of a type id.
package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public interface ExtendedDataTypeProvider {
  Datatype getType(Long id) throws InvalidTypeException;
}
