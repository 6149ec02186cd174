// Stand-in for the platform: an object type that the object designer's read goes through.
package com.torneno.object.action.read;

import com.torneno.object.exceptions.TalsatraObjectActionException;

import java.util.Collection;

public interface ObjectReadSupport<T> {

  Collection<Long> getTypeIds();

  T read(String uuid) throws TalsatraObjectActionException;
}
