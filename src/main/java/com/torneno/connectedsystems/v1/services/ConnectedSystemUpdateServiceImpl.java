/*
 * Applies the requested field changes to a connected system and saves the result as a new version.
 * update first turns the field map into import properties keyed by connected-system type and uuid.
 * It passes those properties and the current shared config parameters to the connector's haul
 * delegate, then writes the returned value back onto the given object before persisting it with
 * its existing role map. The ConnectedSystem argument is mutated in place, so it should be the
 * instance returned by the validator.
 */
package com.torneno.connectedsystems.v1.services;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateAPIException;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateRequestValidationException;
import com.torneno.connectedsystems.utils.APIResponseMessage;
import com.torneno.connectedsystems.utils.ConnectedSystemHaulHelper;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.ix.ParameterizedPropertyKey;
import com.torneno.ix.Type;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemHaulDelegate;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.type.TypedValue;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedSystemUpdateServiceImpl implements ConnectedSystemUpdateService {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemUpdateServiceImpl.class);
  private final ConnectedSystemHaulHelper connectedSystemHaulHelper;
  private final ConnectedSystemService connectedSystemService;


  public ConnectedSystemUpdateServiceImpl(
      ConnectedSystemService connectedSystemService, ConnectedSystemHaulHelper connectedSystemHaulHelper) {
    this.connectedSystemHaulHelper = connectedSystemHaulHelper;
    this.connectedSystemService = connectedSystemService;
  }

  @Override
  public void update(String csUuid, Map<String, Object> fieldsToBeUpdated, ConnectedSystem connectedSystem)
      throws ConnectedSystemUpdateAPIException, ConnectedSystemUpdateRequestValidationException {
    // Update the connected system object using the connected system delegate for that connector
    ConnectedSystemHaulDelegate connectedSystemHaulDelegate = connectedSystemHaulHelper.getConnectedSystemHaulDelegate(connectedSystem);
    // Values are reduced to strings here. For example, {"timeout": 30} becomes key
    // (CONNECTED_SYSTEM, csUuid, "timeout") mapped to "30".
    ParameterizedImportProperties<String> propertiesToBeUpdated = getParameterizedPropertiesToBeUpdated(fieldsToBeUpdated, csUuid);
    // The same converted value is passed as both of the delegate's first two arguments.
    Value<Object> sharedConfigParameters = API.typedValueToValue(connectedSystem.getSharedConfigParameters());
    Value value;
    try {
      // A TalsatraException from the delegate means the connector rejected the new values. It is
      // reported as UPDATE_PARAMS_VALIDATION_FAILED with the cause attached, not as an update
      // failure.
      value = connectedSystemHaulDelegate.updateUpdateParameters(sharedConfigParameters,
          sharedConfigParameters,
          propertiesToBeUpdated, csUuid, false);
    } catch (TalsatraException e) {
      throw new ConnectedSystemUpdateRequestValidationException(connectedSystem, APIResponseMessage.UPDATE_PARAMS_VALIDATION_FAILED, e);
    }
    // Set the updated shared config parameters
    connectedSystem.setSharedConfigParameters((TypedValue) value.toTypedValue());

    // Persist the connected system object as a new version
    try {
      // The current role map is read and passed on unchanged, so the new version keeps the same
      // role assignments.
      ContentRoleMap existingRoleMap = connectedSystemService.getRoleMap(connectedSystem.getId(), false);
      connectedSystemService.createVersion(connectedSystem, existingRoleMap);
    } catch (Exception e) {
      // The exception is logged here because the API exception thrown next does not carry the
      // cause.
      LOG.error("Updating connected system fields [{}] failed with exception", fieldsToBeUpdated.keySet(), e);
      // By this point the shared config parameters on the in-memory object have already been
      // replaced, even though persisting failed.
      throw new ConnectedSystemUpdateAPIException(APIResponseMessage.UPDATE_FAILED, connectedSystem);
    }
    LOG.debug("properties [{}] updated for connected system uuid [{}]", fieldsToBeUpdated.keySet(), csUuid);
  }

  private ParameterizedImportProperties<String> getParameterizedPropertiesToBeUpdated(
      Map<String, Object> fieldsToBeUpdated, String csUuid) {
    Map<ParameterizedPropertyKey, String> propertiesMap = new HashMap<>();
    // Each entry becomes one property. Calling toString on a value means nested maps or lists
    // arrive as their string form.
    fieldsToBeUpdated.forEach((k,v) -> propertiesMap.put(key(k, csUuid), v.toString()));
    return new ParameterizedImportProperties(propertiesMap, Type.CONNECTED_SYSTEM, csUuid);
  }

  private ParameterizedPropertyKey key(String key, String csUuid) {
    // Keys are scoped by type and uuid, so they only match properties of this one connected
    // system.
    return ParameterizedPropertyKey.of(Type.CONNECTED_SYSTEM, csUuid, key);
  }

}
