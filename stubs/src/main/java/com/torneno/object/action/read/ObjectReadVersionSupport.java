// Stand-in for the platform: an object type whose versions can be read.
package com.torneno.object.action.read;

import com.torneno.object.exceptions.TalsatraObjectActionException;

public interface ObjectReadVersionSupport<T> {

  T read(String uuid, Integer version) throws TalsatraObjectActionException;
}
