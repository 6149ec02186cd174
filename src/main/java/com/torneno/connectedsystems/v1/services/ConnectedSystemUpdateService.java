package com.torneno.connectedsystems.v1.services;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateAPIException;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateRequestValidationException;

import java.util.Map;

/**
 * Applies field values to a connected system. The validator's class comment expects its returned
 * object to be passed here, and implementations may modify that object in place.
 */
public interface ConnectedSystemUpdateService {

  /**
   * Update a connected system with a given set of properties
   * @param csUuid - connected system uuid
   * @param fieldsToBeUpdated - map of fields to the values to be updated
   * @param connectedSystem - existing connected system
   * @throws ConnectedSystemUpdateAPIException exceptions for update failures
   * @throws ConnectedSystemUpdateRequestValidationException exceptions for invalid update parameters
   */
  void update(String csUuid, Map<String, Object> fieldsToBeUpdated, ConnectedSystem connectedSystem)
      throws ConnectedSystemUpdateAPIException, ConnectedSystemUpdateRequestValidationException;

}
