/*
 * Checks an update request for a connected system and, if every check passes, returns the current
 * version it loaded. validate throws on the first check that fails, in this order: editor access,
 * a non-empty field map, loading the current version, field names against the fields the ICF
 * property generator reports, and then the value rules in ConnectedSystemUpdateAPIValidationRules.
 * The two collaborators come in through the constructor and are only read from. The returned
 * object is meant to be passed to the update service as the existing system.
 */
package com.torneno.connectedsystems.v1.services;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateAPIException;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateRequestValidationException;
import com.torneno.connectedsystems.utils.APIResponseMessage;
import com.torneno.connectedsystems.utils.ConnectedSystemUpdateAPIValidationRules;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.data.IncludeSensitiveDataInIcf;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ConnectedSystemUpdateRequestValidatorImpl implements ConnectedSystemUpdateRequestValidator {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemUpdateRequestValidatorImpl.class);
  private final ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator;
  private final ConnectedSystemService connectedSystemService;

  public ConnectedSystemUpdateRequestValidatorImpl(
      ConnectedSystemService connectedSystemService, ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator) {
    this.connectedSystemIcfPropertyGenerator = connectedSystemIcfPropertyGenerator;
    this.connectedSystemService = connectedSystemService;
  }

  @Override
  public ConnectedSystem validate(String csUuid, Map<String, Object> fieldsToBeUpdated)
      throws ConnectedSystemUpdateAPIException, ConnectedSystemUpdateRequestValidationException {
    LOG.debug("Request received to update connected system uuid [{}] fields [{}]", csUuid, fieldsToBeUpdated.keySet());

    // Check if the user has editor access
    if (!isUserEditor(csUuid)) {
      // Access is checked before anything else, so a caller without editor rights gets
      // UNAUTHORIZED even when the field map is empty. An unknown uuid already fails inside
      // isUserEditor with CONN_SYS_NOT_FOUND.
      throw new ConnectedSystemUpdateAPIException(APIResponseMessage.UNAUTHORIZED);
    }

    // Check if request contains any fields to be updated (non-empty)
    if (CollectionUtils.isEmpty(fieldsToBeUpdated)) {
      throw new ConnectedSystemUpdateAPIException(APIResponseMessage.INVALID_FIELD);
    }

    // Check if connected system exists
    ConnectedSystem connectedSystem;
    try {
      // Any exception from getVersion, checked or runtime, becomes CONN_SYS_NOT_FOUND, and the
      // original cause is not kept.
      connectedSystem = connectedSystemService.getVersion(csUuid, ContentConstants.VERSION_CURRENT);
    } catch (Exception e) {
      throw new ConnectedSystemUpdateAPIException(APIResponseMessage.CONN_SYS_NOT_FOUND);
    }

    // Check if the fields to be updated are ICF fields
    Set<String> icfFields = getICFFields(connectedSystem);
    // Every requested key must be an ICF field. For example, ICF fields {a, b} with request keys
    // {a, c} fail because c is missing. This is the first exception that carries the loaded
    // connected system.
    if (!icfFields.containsAll(fieldsToBeUpdated.keySet())) {
      throw new ConnectedSystemUpdateAPIException(APIResponseMessage.INVALID_FIELD, connectedSystem);
    }

    // Check if the values of fields passed are validated and sanitized
    ConnectedSystemUpdateAPIValidationRules.validate(fieldsToBeUpdated, connectedSystem);
    // The same loaded instance is returned, and the update service later changes it in place.
    return connectedSystem;
  }

  @NotNull
  private Set<String> getICFFields(ConnectedSystem connectedSystem) throws ConnectedSystemUpdateAPIException {
    // Sensitive data is excluded, so only the field names the generator emits under that setting
    // count as updatable.
    Optional<ParameterizedExportProperties> icfExportProps = connectedSystemIcfPropertyGenerator.getIcfProperties(
        connectedSystem, IncludeSensitiveDataInIcf.NO, StripDesignObjectForExport.NO
    );
    Set<String> icfFields = new HashSet<>();
    // An empty Optional is rejected as INVALID_FIELD. Otherwise each ParameterizedExportProperties
    // is iterated in turn and every property's field name is added to the set, so duplicate names
    // collapse into one entry.
    icfExportProps
        .orElseThrow(() -> new ConnectedSystemUpdateAPIException(APIResponseMessage.INVALID_FIELD, connectedSystem))
        .iterator()
        .forEachRemaining(
            exportProperties -> exportProperties.iterator()
                .forEachRemaining(exportProperty -> icfFields.add(exportProperty.getFieldName()))
        );
    return icfFields;
  }

  private boolean isUserEditor(String csUuid)
      throws ConnectedSystemUpdateAPIException {
    Integer accessLevel;
    try {
      // Failures while reading the access level are reported as CONN_SYS_NOT_FOUND, not
      // UNAUTHORIZED.
      accessLevel = connectedSystemService.getAccessLevel(csUuid);
    } catch (RuntimeException | InvalidContentException | InvalidTypeMaskException e) {
      throw new ConnectedSystemUpdateAPIException(APIResponseMessage.CONN_SYS_NOT_FOUND);
    }
    // access level 2 and above grants editor rights
    return accessLevel.intValue() >= 2;
  }

}
