/*
 * Adapts connected systems to the generic object read, save and delete contracts, serving the
 * single connected system type id. Reads fetch a ConnectedSystem version from
 * ConnectedSystemService and copy it into a ConnectedSystemDefinition; saves copy the other way
 * and either create a new system or add a version to an existing one. On the way out, expressions
 * in the shared parameters become object references, and on the way in references become
 * expressions again, so the two copy methods mirror each other. Service failures in read and save
 * surface as TalsatraObjectActionException with read or save error codes, while delete passes the
 * service result straight through.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.converter.ConnectedSystemObjectReferenceConverter;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.create.ObjectSaveSupport;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.object.action.delete.ObjectDeleteSupport;
import com.torneno.object.action.read.ObjectReadSupport;
import com.torneno.object.action.read.ObjectReadVersionSupport;
import com.torneno.object.exceptions.TalsatraObjectActionException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.cdt.ConnectedSystemDefinition;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class ConnectedSystemObjectType implements ObjectSaveSupport<ConnectedSystemDefinition>,
                                                  ObjectReadSupport<ConnectedSystemDefinition>,
                                                  ObjectDeleteSupport,
                                                  ObjectReadVersionSupport<ConnectedSystemDefinition> {
  /**
   * Immutable one-element set holding the connected system type id that getTypeIds reports.
   */
  private static final Set<Long> TYPE_IDS = ImmutableSet.of(TalsatraTypeLong.CONNECTED_SYSTEM);
  private final ConnectedSystemService connectedSystemService;
  private final TypeService typeService;
  private final ConnectedSystemObjectReferenceConverter objectReferenceConverter;

  public ConnectedSystemObjectType(ConnectedSystemService connectedSystemService, TypeService typeService,
                                   ConnectedSystemObjectReferenceConverter objectReferenceConverter) {
    this.connectedSystemService = connectedSystemService;
    this.typeService = typeService;
    this.objectReferenceConverter = objectReferenceConverter;
  }

  @Override
  public Collection<Long> getTypeIds() {
    return TYPE_IDS;
  }

  @Override
  public ConnectedSystemDefinition objectFromTv(TypedValue tv) {
    return new ConnectedSystemDefinition(tv, typeService);
  }

  @Override
  public ConnectedSystemDefinition read(String uuid) throws TalsatraObjectActionException {
    // Reading without a version asks for the current version through the two-argument overload, so
    // it shares that overload's error wrapping.
    return read(uuid, ContentConstants.VERSION_CURRENT);
  }

  @Override
  public ConnectedSystemDefinition read(String uuid, Integer version) throws TalsatraObjectActionException {
    // Runtime failures from the service or the conversion are rethrown as
    // TalsatraObjectActionException with the read error code.
    try {
      ConnectedSystem connectedSystem = connectedSystemService.getVersion(uuid, version);
      return copyFromConnectedSystemToConnectedSystemDefinition(connectedSystem);
    } catch (RuntimeException e) {
      throw new TalsatraObjectActionException(ErrorCode.CONNECTED_SYSTEM_READ_EXCEPTION, e);
    }
  }

  @Override
  public ObjectSaveResult save(ConnectedSystemDefinition connectedSystemDefinition) throws TalsatraObjectActionException {
    // A null definition fails here with NullPointerException before any service call.
    Objects.requireNonNull(connectedSystemDefinition);
    Long id = connectedSystemDefinition.getId();
    ObjectSaveResult result;
    // The copy runs outside both try blocks, so a runtime failure during conversion propagates
    // unwrapped rather than as a save exception.
    ConnectedSystem connectedSystem = copyFromConnectedSystemDefinitionToConnectedSystem(connectedSystemDefinition);
    // A definition without an id has never been saved and is created with a null role map; one
    // with an id gets a new version that keeps the role map already stored for that id.
    if (id == null) {
      try {
        result = connectedSystemService.create(connectedSystem, null);
      } catch (RuntimeException e) {
        throw new TalsatraObjectActionException(ErrorCode.CONNECTED_SYSTEM_SAVE_EXCEPTION, e);
      }
    } else {
      try {
        // Fetching the stored role map first lets the new version carry over the roles already
        // assigned to the object.
        ContentRoleMap existingRoleMap = connectedSystemService.getRoleMap(id, false);
        result = connectedSystemService.createVersion(connectedSystem, existingRoleMap);
      } catch (InvalidContentException | RuntimeException e) {
        throw new TalsatraObjectActionException(ErrorCode.CONNECTED_SYSTEM_SAVE_EXCEPTION, e);
      }
    }
    return result;
  }

  @Override
  public DeleteResult delete(TypedValue id) {
    // The typed value must wrap a Long id; anything else fails with ClassCastException, and no
    // exception here is wrapped.
    return connectedSystemService.delete((Long) id.getValue());
  }

  private ConnectedSystem copyFromConnectedSystemDefinitionToConnectedSystem(ConnectedSystemDefinition connectedSystemDefinition) {
    // Object references in the shared parameters are turned into expressions before the
    // ConnectedSystem is built from them together with the logo choice and logo id.
    TypedValue tv = objectReferenceConverter.replaceObjectReferencesWithExpressions(connectedSystemDefinition.getSharedParameters());
    ConnectedSystem connectedSystem = new ConnectedSystem(tv,
        connectedSystemDefinition.getLogoChoice(),
        connectedSystemDefinition.getLogoId());
    connectedSystem.setId(connectedSystemDefinition.getId());
    // The definition's latest version number and version map onto the system's latest version id
    // and version id; the read copy maps them back the same way.
    connectedSystem.setLatestVersionId(connectedSystemDefinition.getLatestVersionNumber());
    connectedSystem.setVersionId(connectedSystemDefinition.getVersion());
    connectedSystem.setUuid(connectedSystemDefinition.getUuid());
    connectedSystem.setName(connectedSystemDefinition.getName());
    connectedSystem.setDescription(connectedSystemDefinition.getDescription());
    connectedSystem.setIntegrationType(connectedSystemDefinition.getIntegrationType());
    connectedSystem.setEnableRtdShortcut(connectedSystemDefinition.isEnableRtdShortcut());
    connectedSystem.setRtdShortcutDisplayName(connectedSystemDefinition.getRtdShortcutDisplayName());
    return connectedSystem;
  }

  private ConnectedSystemDefinition copyFromConnectedSystemToConnectedSystemDefinition(ConnectedSystem connectedSystem) {
    // Reverse of the save copy: expressions in the stored shared parameters become object
    // references for the definition.
    TypedValue tv = objectReferenceConverter.replaceExpressionsWithObjectReferences(connectedSystem.getSharedConfigParameters());
    ConnectedSystemDefinition connectedSystemDefinition = new ConnectedSystemDefinition(typeService);
    connectedSystemDefinition.setSharedParameters(tv);
    connectedSystemDefinition.setLogoChoice(connectedSystem.getLogoChoice());
    connectedSystemDefinition.setLogoId(connectedSystem.getLogoId());
    connectedSystemDefinition.setId(connectedSystem.getId());
    connectedSystemDefinition.setLatestVersionNumber(connectedSystem.getLatestVersionId());
    connectedSystemDefinition.setVersion(connectedSystem.getVersionId());
    connectedSystemDefinition.setUuid(connectedSystem.getUuid());
    connectedSystemDefinition.setName(connectedSystem.getName());
    connectedSystemDefinition.setDescription(connectedSystem.getDescription());
    connectedSystemDefinition.setIntegrationType(connectedSystem.getIntegrationType());
    connectedSystemDefinition.setEnableRtdShortcut(connectedSystem.getEnableRtdShortcut());
    connectedSystemDefinition.setRtdShortcutDisplayName(connectedSystem.getRtdShortcutDisplayName());
    return connectedSystemDefinition;
  }

}
