/*
 * Serves the PATCH endpoint that updates one connected system from a JSON body. A request first
 * passes a feature toggle check, then the validator, which returns the ConnectedSystem that both
 * the update service and the success metrics use. Only the success path is handled here. Each
 * failure leaves as an exception, which the advice class in this package turns into the error
 * response. The response URI is read from the request bound to the current thread, so
 * getRequestURI only works while a request is being served.
 */
package com.torneno.connectedsystems.v1.api;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateAPIException;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateRequestValidationException;
import com.torneno.connectedsystems.monitor.ConnectedSystemUpdateAPIMetricsHelper;
import com.torneno.connectedsystems.monitor.ConnectedSystemUpdateAPIPerformanceMetricsLogger;
import com.torneno.connectedsystems.utils.APIResponseMessage;
import com.torneno.connectedsystems.v1.model.ConnectedSystemUpdateResponse;
import com.torneno.connectedsystems.v1.services.ConnectedSystemUpdateRequestValidator;
import com.torneno.connectedsystems.v1.services.ConnectedSystemUpdateService;
import com.torneno.features.FeatureToggleClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
public class ConnectedSystemController {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemController.class);

    /**
     * Returns the ConnectedSystem that later steps rely on, or throws a validation exception that
     * ends the request before any update.
     */
    private final ConnectedSystemUpdateRequestValidator connectedSystemUpdateRequestValidator;
    private final ConnectedSystemUpdateService connectedSystemUpdateService;

    private final FeatureToggleClient featureToggleClient;

    /**
     * Spring injects all three collaborators through this constructor;
     * ConnectedSystemAPISpringConfig supplies the validator and update service beans.
     */
    public ConnectedSystemController(ConnectedSystemUpdateRequestValidator connectedSystemUpdateRequestValidator,
                                     ConnectedSystemUpdateService connectedSystemUpdateService,
                                     FeatureToggleClient featureToggleClient) {
        this.connectedSystemUpdateRequestValidator = connectedSystemUpdateRequestValidator;
        this.connectedSystemUpdateService = connectedSystemUpdateService;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Update the connectedSystem identified by the given uuid.
     *
     * @param csUuid
     *            The uuid of the connectedSystem to update.
     * @param request
     *            A map representing the JSON request body. It is validated before
     *            the update is applied.
     * @return the ResponseEntity containing HTTP Status, response headers, and the
     *         response body.
     */
    @PatchMapping(path = "/v1/connected-systems/{uuid}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ConnectedSystemUpdateResponse> updateConnectedSystem(
            @PathVariable("uuid") String csUuid,
            @RequestBody Map<String, Object> request)
            throws ConnectedSystemUpdateAPIException, ConnectedSystemUpdateRequestValidationException {

        // Always replaced by the validator's result further down; the null is never used.
        ConnectedSystem connectedSystem = null;
        // Runs before the toggle check, so it is reached on every request, including those
        // rejected just below.
        ConnectedSystemUpdateAPIPerformanceMetricsLogger.setStartTime();

        // With the toggle off, nothing is validated or updated; the exception carries
        // FEATURE_NOT_ENABLED, and the exception handler takes the HTTP status from that value.
        if (!featureToggleClient.isFeatureEnabled("ae.integration-services.system-api-connected-system-credentials")) {
            LOG.debug("Connected system update request for uuid [{}] is not processed as feature toggle is not enabled", csUuid);
            throw new ConnectedSystemUpdateAPIException(APIResponseMessage.FEATURE_NOT_ENABLED);
        }

        // Any validation failure is thrown from here, so the update and success metrics run only
        // for requests that passed.
        connectedSystem = connectedSystemUpdateRequestValidator.validate(csUuid, request);

        // The service gets both the raw request map and the validated system; it must run after
        // validation because it depends on that result.
        connectedSystemUpdateService.update(csUuid, request, connectedSystem);

        ConnectedSystemUpdateAPIMetricsHelper.logSuccessMetrics(csUuid, request, connectedSystem);

        // Success bodies leave the error code and title null, while the exception handler fills
        // both on failures.
        return ResponseEntity.ok(new ConnectedSystemUpdateResponse(getRequestURI(), null, APIResponseMessage.SUCCESS.getMessage(), null));
    }

    /**
     * RequestContextHolder.currentRequestAttributes throws IllegalStateException when no request
     * is bound to the thread, so this must be called on the request-handling thread.
     */
    private static String getRequestURI() {
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest().getRequestURI();
    }

}
