// Stand-in for the platform: the locks designers hold on design objects while editing them; an
// import may not overwrite an object another user holds.
package com.torneno.object.locking;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DesignObjectLockService {
  private final Map<String, String> lockOwnersByUuid = new ConcurrentHashMap<>();

  public void lock(String uuid, String username) {
    lockOwnersByUuid.put(uuid, username);
  }

  public void unlock(String uuid) {
    lockOwnersByUuid.remove(uuid);
  }

  public void validateForLock(String uuid, String name) {
    String owner = lockOwnersByUuid.get(uuid);
    if (owner != null) {
      throw new TalsatraRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR, name, owner);
    }
  }
}
