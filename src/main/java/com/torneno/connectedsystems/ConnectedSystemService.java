package com.torneno.connectedsystems;

import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;

/**
 * Stores connected systems and their versions. A lookup of a connected system that does not exist
 * fails with a runtime exception whose cause is an InvalidContentException.
 */
public interface ConnectedSystemService {

  /** The given version (ContentConstants.VERSION_CURRENT for the latest) of the connected system with this uuid. */
  ConnectedSystem getVersion(String uuid, Integer version);

  /** The given version (ContentConstants.VERSION_CURRENT for the latest) of the connected system with this id. */
  ConnectedSystem getVersion(Long id, Integer version);

  /** Saves a new connected system; a null role map makes the current user its administrator. */
  ObjectSaveResult create(ConnectedSystem connectedSystem, ContentRoleMap roleMap);

  /** Saves the connected system as the new current version of the one with its id (or uuid). */
  ObjectSaveResult createVersion(ConnectedSystem connectedSystem, ContentRoleMap roleMap);

  ContentRoleMap getRoleMap(Long id, boolean inherited) throws InvalidContentException;

  DeleteResult delete(Long id);

  /** The current versions of the connected systems under the folder, as many as the filter allows. */
  Content[] getAllChildren(Long folderId, ContentFilter filter, Integer modifiers)
      throws InvalidContentException, InvalidTypeMaskException;

  /** Whether the current user may view the connected system with this id. */
  boolean isUserViewer(Long id);

  /** The current user's access level to the connected system: 1 viewer, 2 editor, 3 administrator. */
  Integer getAccessLevel(String uuid) throws InvalidContentException, InvalidTypeMaskException;

  void registerEventListener(ConnectedSystemEventListener listener);
}
