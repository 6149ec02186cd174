package com.torneno.connectedsystems.v1.services;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateAPIException;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateRequestValidationException;

import java.util.Map;

/**
 * Update validation comprises of the following:
 * Check if the user has editor access on connected system
 * Check if request contains any fields to be updated (non-empty)
 * Check if connected system exists
 * Check if the fields to be updated are icf fields
 * Check if the values of fields passed are validated and sanitized
 * The returned object can then be passed on to the update service.
 */
public interface ConnectedSystemUpdateRequestValidator {

  /**
   * Validate an update request against the current connected system.
   *
   * @param csUuid - connected system uuid
   * @param fieldsToBeUpdated - map of fields to the values to be updated
   * @return the validated current connected system object
   * @throws ConnectedSystemUpdateAPIException
   * for authorization, invalid fields or connected system not found
   * @throws ConnectedSystemUpdateRequestValidationException
   * exceptions for Connected system validation rules
   */

  ConnectedSystem validate(String csUuid, Map<String, Object> fieldsToBeUpdated)
      throws ConnectedSystemUpdateAPIException, ConnectedSystemUpdateRequestValidationException;

}
