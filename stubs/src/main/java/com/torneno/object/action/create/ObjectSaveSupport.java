// Stand-in for the platform: an object type that the object designer's save goes through.
package com.torneno.object.action.create;

import com.torneno.object.exceptions.TalsatraObjectActionException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Collection;

public interface ObjectSaveSupport<T> {

  Collection<Long> getTypeIds();

  T objectFromTv(TypedValue tv);

  ObjectSaveResult save(T object) throws TalsatraObjectActionException;
}
