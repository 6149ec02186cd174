/*
 * Holds connected systems in memory: each id maps to the list of its versions, a uuid index maps
 * back to the id, and a role map per id decides access levels. Create and createVersion copy the
 * input, update the maps under the instance lock, append through addVersion and then tell the
 * listeners; delete removes the entries for the id and tells the listeners with its last version.
 * Reads are synchronized too and hand back copies. The listener list is copy-on-write, so
 * registering needs no lock.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.events.ConnectedSystemEvent;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.security.auth.TalsatraUserDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps every version of each connected system, its role map, and tells the registered listeners
 * of each change. Callers get copies, so a change to a returned object is stored only by saving it.
 */
public class ConnectedSystemServiceImpl implements ConnectedSystemService {

  /**
   * Ids start at 1 and are taken before the duplicate-uuid check, so a rejected create still uses
   * up one id.
   */
  private final AtomicLong nextId = new AtomicLong(1);
  /**
   * The index in each list equals that version's versionId, which getVersion relies on to fetch a
   * version by position.
   */
  private final Map<Long, List<ConnectedSystem>> versionsById = new LinkedHashMap<>();
  private final Map<String, Long> idsByUuid = new LinkedHashMap<>();
  /**
   * Kept per id, not per version: a new version replaces the role map only when one is given.
   */
  private final Map<Long, ContentRoleMap> roleMaps = new LinkedHashMap<>();
  private final List<ConnectedSystemEventListener> listeners = new CopyOnWriteArrayList<>();

  @Override
  public synchronized ConnectedSystem getVersion(String uuid, Integer version) {
    // A null or unknown uuid fails the same way as an unknown id, with the runtime exception
    // wrapping InvalidContentException.
    Long id = uuid == null ? null : idsByUuid.get(uuid);
    if (id == null) {
      throw notFound(uuid);
    }
    return getVersion(id, version);
  }

  @Override
  public synchronized ConnectedSystem getVersion(Long id, Integer version) {
    List<ConnectedSystem> versions = id == null ? null : versionsById.get(id);
    if (versions == null) {
      throw notFound(id);
    }
    // Null also means the latest version; e.g. with three stored versions both pick index 2.
    if (version == null || version == ContentConstants.VERSION_CURRENT) {
      return new ConnectedSystem(versions.get(versions.size() - 1));
    }
    // Stored versions are 0-based, so with three versions a request for 3 or -1 fails as not
    // found.
    if (version < 0 || version >= versions.size()) {
      throw notFound(id + " version " + version);
    }
    return new ConnectedSystem(versions.get(version));
  }

  @Override
  public ObjectSaveResult create(ConnectedSystem connectedSystem, ContentRoleMap roleMap) {
    // Copied before locking so that later changes by the caller to its object do not reach the
    // stored version.
    ConnectedSystem stored = new ConnectedSystem(connectedSystem);
    synchronized (this) {
      Long id = nextId.getAndIncrement();
      String uuid = stored.getUuid() == null ? UUID.randomUUID().toString() : stored.getUuid();
      // Only a uuid the caller supplied can collide; a generated random uuid is used as is.
      if (idsByUuid.containsKey(uuid)) {
        throw new TalsatraRuntimeException(ErrorCode.CONNECTED_SYSTEM_SAVE_EXCEPTION, uuid);
      }
      stored.setId(id);
      stored.setUuid(uuid);
      List<ConnectedSystem> versions = new ArrayList<>();
      versionsById.put(id, versions);
      idsByUuid.put(uuid, id);
      roleMaps.put(id, roleMap == null ? creatorRoleMap() : new ContentRoleMap(roleMap));
      addVersion(versions, stored);
    }
    // Listeners run after the lock is released, so a slow listener does not hold up other calls on
    // the service.
    notifyListeners(stored);
    return new ObjectSaveResult(stored.getId(), stored.getUuid(), stored.getVersionId());
  }

  @Override
  public ObjectSaveResult createVersion(ConnectedSystem connectedSystem, ContentRoleMap roleMap) {
    ConnectedSystem stored = new ConnectedSystem(connectedSystem);
    synchronized (this) {
      // The id wins over the uuid; the uuid is looked up only when the id is null.
      Long id = stored.getId() != null ? stored.getId() : idsByUuid.get(stored.getUuid());
      List<ConnectedSystem> versions = id == null ? null : versionsById.get(id);
      if (versions == null) {
        throw notFound(id == null ? stored.getUuid() : id);
      }
      stored.setId(id);
      // The uuid is always reset to that of the first version, so a new version cannot move the
      // system to another uuid.
      stored.setUuid(versions.get(0).getUuid());
      if (roleMap != null) {
        roleMaps.put(id, new ContentRoleMap(roleMap));
      }
      addVersion(versions, stored);
    }
    notifyListeners(stored);
    return new ObjectSaveResult(stored.getId(), stored.getUuid(), stored.getVersionId());
  }

  @Override
  public synchronized ContentRoleMap getRoleMap(Long id, boolean inherited) throws InvalidContentException {
    ContentRoleMap roleMap = id == null ? null : roleMaps.get(id);
    if (roleMap == null) {
      throw new InvalidContentException("No connected system with id " + id);
    }
    return new ContentRoleMap(roleMap);
  }

  @Override
  public DeleteResult delete(Long id) {
    ConnectedSystem deleted;
    synchronized (this) {
      // Removing in the lookup step leaves nothing to undo; an unknown id returns a failed
      // DeleteResult and tells no listener.
      List<ConnectedSystem> versions = id == null ? null : versionsById.remove(id);
      if (versions == null) {
        return new DeleteResult(id, false);
      }
      deleted = versions.get(versions.size() - 1);
      idsByUuid.remove(deleted.getUuid());
      roleMaps.remove(id);
    }
    notifyListeners(deleted);
    return new DeleteResult(id, true);
  }

  @Override
  public synchronized Content[] getAllChildren(Long folderId, ContentFilter filter, Integer modifiers) {
    // Children come in creation order, since the map is a LinkedHashMap; with no filter every
    // connected system is returned.
    int max = filter == null ? Integer.MAX_VALUE : filter.getMaxResults();
    return versionsById.values().stream()
        .limit(max)
        .map(versions -> new ConnectedSystem(versions.get(versions.size() - 1)))
        .toArray(ConnectedSystem[]::new);
  }

  @Override
  public synchronized boolean isUserViewer(Long id) {
    // The short-circuit makes currentUserLevel run only for ids that exist, where a role map is
    // always stored.
    return id != null && versionsById.containsKey(id) && currentUserLevel(id) >= 1;
  }

  @Override
  public synchronized Integer getAccessLevel(String uuid) throws InvalidContentException {
    if (uuid == null || !idsByUuid.containsKey(uuid)) {
      throw new InvalidContentException("No connected system with uuid " + uuid);
    }
    return currentUserLevel(idsByUuid.get(uuid));
  }

  @Override
  public void registerEventListener(ConnectedSystemEventListener listener) {
    listeners.add(listener);
  }

  /**
   * The new version's id is the list size before adding; e.g. on the third save it gets 2, and
   * every stored version is then set to latest 2 with 3 versions.
   */
  private static void addVersion(List<ConnectedSystem> versions, ConnectedSystem stored) {
    stored.setVersionId(versions.size());
    versions.add(stored);
    for (ConnectedSystem version : versions) {
      version.setLatestVersionId(stored.getVersionId());
      version.setNumberOfVersions((long) versions.size());
    }
  }

  /**
   * The current user's level on the connected system: a system administrator's own level, else that
   * of the role the system's role map gives the user (administrator 3, editor 2, viewer 1, none 0).
   */
  private int currentUserLevel(Long id) {
    TalsatraUserDetails user = SpringSecurityContextHelper.getCurrentSecurityContext();
    if (user.isSysAdmin()) {
      return user.getAccessLevel();
    }
    ContentRoleMap roleMap = roleMaps.get(id);
    String name = user.getName();
    return roleMap.hasUser(ContentRoleMap.ADMINISTRATORS, name) ? 3 : roleMap.hasUser(ContentRoleMap.EDITORS, name) ? 2
        : roleMap.hasUser(ContentRoleMap.VIEWERS, name) ? 1 : 0;
  }

  private static ContentRoleMap creatorRoleMap() {
    ContentRoleMap roleMap = new ContentRoleMap();
    roleMap.addUser(ContentRoleMap.ADMINISTRATORS, SpringSecurityContextHelper.getCurrentSecurityContext().getName());
    return roleMap;
  }

  /**
   * Listeners get a copy, so one listener changing the object does not affect the stored version
   * or the other listeners.
   */
  private void notifyListeners(ConnectedSystem connectedSystem) {
    ConnectedSystemEvent event = new ConnectedSystemEvent(new ConnectedSystem(connectedSystem));
    listeners.forEach(listener -> listener.handle(event));
  }

  /**
   * Wraps InvalidContentException as the cause, which is how callers of the interface tell a
   * missing connected system apart.
   */
  private static TalsatraRuntimeException notFound(Object key) {
    return new TalsatraRuntimeException(new InvalidContentException("No connected system " + key),
        ErrorCode.CONNECTED_SYSTEM_NOT_FOUND, key);
  }
}
