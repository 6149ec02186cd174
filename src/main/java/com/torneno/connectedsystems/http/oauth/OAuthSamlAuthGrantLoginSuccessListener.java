/*
 * Fetches and stores OAuth tokens for each SAML-bearer-grant connected system when a user logs in
 * interactively through SAML. onApplicationEvent runs a chain of guards: the feature toggle, an
 * authentication being present, the principal type, a SAML login and an optional SBAF group
 * membership check. Only then does it hand the user's encrypted SAML assertion to
 * retrieveAndPersistTokensForOAuthSamlConnectedSystems. That method decrypts it, asks the
 * retriever for the system UUIDs, and runs the token handler for each one on a single worker
 * thread, waiting at most ten seconds. Outcomes are recorded as timing metrics and counters, and
 * the cached assertion is cleared from the user details afterwards.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.monitoring.ConnectedSystemMetricsConstants;
import com.torneno.connectedsystems.monitoring.OAuthSamlAuthGrantPrometheusMetrics;
import com.torneno.core.crypto.InternalEncryptionStringService;
import com.torneno.security.auth.saml.oauth.OAuthSamlAuthGrantCsTokenRetrieveToggle;
import com.torneno.suiteapi.security.auth.TalsatraUserDetails;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;

public class OAuthSamlAuthGrantLoginSuccessListener implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {
  private static final Logger LOG = LoggerFactory.getLogger(OAuthSamlAuthGrantLoginSuccessListener.class);
  private static final String ERROR_MSG = "Will not retrieve saml access/ refresh token(s).";
  private final InternalEncryptionStringService internalEncryptionStringService;
  private final OAuthSamlAuthGrantConnectedSystemRetriever oAuthSamlAuthGrantConnectedSystemRetriever;
  private final OAuthSamlTokenHandler oAuthSamlTokenHandler;
  private final OAuthSamlAuthGrantCsTokenRetrieveToggle oAuthSamlAuthGrantCsTokenRetrieveToggle;
  private final OAuthSamlMembershipCheck oAuthSamlMembershipCheck;

  public OAuthSamlAuthGrantLoginSuccessListener(final InternalEncryptionStringService internalEncryptionStringService,
                                                final OAuthSamlAuthGrantConnectedSystemRetriever oAuthSamlAuthGrantConnectedSystemRetriever,
                                                final OAuthSamlTokenHandler oAuthSamlTokenHandler,
                                                final OAuthSamlAuthGrantCsTokenRetrieveToggle oAuthSamlAuthGrantCsTokenRetrieveToggle,
                                                final OAuthSamlMembershipCheck oAuthSamlMembershipCheck) {
    this.internalEncryptionStringService = internalEncryptionStringService;
    this.oAuthSamlTokenHandler = oAuthSamlTokenHandler;
    this.oAuthSamlAuthGrantConnectedSystemRetriever = oAuthSamlAuthGrantConnectedSystemRetriever;
    this.oAuthSamlAuthGrantCsTokenRetrieveToggle = oAuthSamlAuthGrantCsTokenRetrieveToggle;
    this.oAuthSamlMembershipCheck = oAuthSamlMembershipCheck;
  }

  @Override
  public void onApplicationEvent(InteractiveAuthenticationSuccessEvent event) {
    // Declared outside the try so the finally block can see it; it stays null when the toggle or
    // principal checks return early, and then nothing is cleared.
    TalsatraUserDetails ud = null;
    // Start of the whole login-time run; the elapsed time goes to the success or failure timing
    // metric, which is recorded only once every guard has passed or an exception is caught.
    long startTime = System.currentTimeMillis();

    try {
      if (!oAuthSamlAuthGrantCsTokenRetrieveToggle.isEnabled()) {
        LOG.trace("Skipping fetching of access token and refresh token");
        return;
      }

      Authentication authentication = event.getAuthentication();

      if (authentication == null) {
        LOG.error("Authentication is not set. " + ERROR_MSG);
        return;
      }
      if (!(authentication.getPrincipal() instanceof TalsatraUserDetails)) {
        LOG.error("Authentication principal is not an instance of TalsatraUserDetails. " + ERROR_MSG);
        return;
      }

      // Once ud is set and the user logged in through SAML, the finally block clears the cached
      // assertion on every path, including the membership early return.
      ud = (TalsatraUserDetails) authentication.getPrincipal();
      if (!ud.isLoggedInThroughSaml()) {
        LOG.trace("User did not login via saml. " + ERROR_MSG);
        return;
      }

      // when group membership is checked, only members of the SBAF Users group
      // go through the saml-bearer-assertion-grant flow
      if (oAuthSamlAuthGrantCsTokenRetrieveToggle.shouldCheckSBAFGroupMembership() &&
        !oAuthSamlMembershipCheck.isMemberOfSBAFGroup(ud.getUsername())) {
        LOG.trace("User is not a member of the SBAF Users group. " + ERROR_MSG);
        return;
      }

      // A false result means a system failed, the assertion was blank or the wait failed.
      // Exceptions thrown out of the method, such as from decryption or the UUID lookup, land in
      // the catch below and are timed as failures too.
      if (retrieveAndPersistTokensForOAuthSamlConnectedSystems(ud.getEncryptedSamlAssertion())) {
        OAuthSamlAuthGrantPrometheusMetrics.logSuccessTimeToReqAndProcTokensForMultipleCsAtLogin(System.currentTimeMillis() - startTime);
      } else {
        OAuthSamlAuthGrantPrometheusMetrics.logFailureTimeToReqAndProcTokensForMultipleCsAtLogin(System.currentTimeMillis() - startTime);
      }
    } catch (Exception e) {
      LOG.error("Unexpected error during oauth saml bearer assertion token request", e);
      OAuthSamlAuthGrantPrometheusMetrics.logFailureTimeToReqAndProcTokensForMultipleCsAtLogin(System.currentTimeMillis() - startTime);
    } finally {
      // Clearing after use keeps the encrypted assertion from staying in the user details; users
      // not logged in through SAML are left untouched.
      if (ud != null && ud.isLoggedInThroughSaml()) {
        ud.clearEncryptedSamlAssertion();
        LOG.trace("Cleared cache saml assertion from talsatra user details.");
      }
    }
  }

  private boolean retrieveAndPersistTokensForOAuthSamlConnectedSystems(String encryptedSamlAssertion) throws OAuthSamlException {
    // Stays true when there are no systems to fetch for, so an empty set counts as success.
    boolean success = true;
    // Paired with the end metric in the finally block, which runs even on the blank-assertion
    // return or an exception.
    OAuthSamlAuthGrantPrometheusMetrics.logStartOfTokenReqAndProcForMultipleCsAtLogin();
    // A fresh single-thread executor per login lets the caller bound its wait with a timeout. It
    // is created before the try so that the finally block always shuts it down.
    ExecutorService exec = Executors.newSingleThreadExecutor();

    try {
      if (StringUtils.isBlank(encryptedSamlAssertion)) {
        LOG.error("Saml assertion was not set in talsatra user details. " + ERROR_MSG);
        return false;
      }

      // Decrypted only after the blank check; the plain assertion is captured by the task below
      // and passed to the handler for each system.
      String assertion = internalEncryptionStringService.decryptFromString(encryptedSamlAssertion);
      Set<String> csUuids = oAuthSamlAuthGrantConnectedSystemRetriever.getAllOAuthSamlConnectedSystemsUuids();

      if (!csUuids.isEmpty()) {
        // Systems are handled one after another on the worker thread, and a failure for one is
        // logged and counted without stopping the rest. For example, with three systems where the
        // second throws, the counters record success, failure, success and the task returns false.
        Callable<Boolean> fetchTokens = () -> {
          boolean result = true;
          for (String csUuid : csUuids) {
            try {
              oAuthSamlTokenHandler.retrieveAndPersistToken(csUuid, assertion);
              LOG.trace("Successful access/ refresh token(s) request for cs uuid '{}'", csUuid);
              ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_LOGIN_TOKEN_REQUEST_SUCCESS);
            } catch (Exception e) {
              LOG.error("Unable to retrieve token for oauth saml assertion authz grant for connected system uuid '{}'", csUuid, e);
              ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_LOGIN_TOKEN_REQUEST_FAILURE);
              result = false;
            }
          }
          return result;
        };

        long startTime = System.currentTimeMillis();
        Future<Boolean> future = exec.submit(fetchTokens);
        try {
          // The ten seconds cover the whole loop, not each system. On timeout the task is not
          // cancelled here; it keeps running until shutdownExecutor forces it to stop.
          success = future.get(10L, TimeUnit.SECONDS);
          LOG.trace("Finished retrieveAndPersistToken in {} ms", System.currentTimeMillis() - startTime);     
        } catch (InterruptedException ie) {
          LOG.error("Received an InterruptedException for retrieveAndPersistToken in {} ms. The exception was: ", System.currentTimeMillis() - startTime, ie);
          // Each wait failure records one failure counter for the run as a whole, on top of any
          // per-system counters the task already recorded.
          ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_LOGIN_TOKEN_REQUEST_FAILURE);
          success = false;
          // Restores the interrupt flag so callers further up this thread can still see the
          // interruption.
          Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
          LOG.error("Received an ExecutionException for retrieveAndPersistToken in {} ms. The exception was: ", System.currentTimeMillis() - startTime, ee);
          ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_LOGIN_TOKEN_REQUEST_FAILURE);
          success = false;
        } catch (TimeoutException to) {
          LOG.error("Received timeoutexception for retrieveAndPersistToken in {} ms. The exception was: ", System.currentTimeMillis() - startTime, to);
          ProductMetricsAggregatedDataCollector.recordData(ConnectedSystemMetricsConstants.SBAF_LOGIN_TOKEN_REQUEST_FAILURE);
          success = false;
        }
      }
      LOG.trace("Completed request access/ refresh token(s) for all '{}' oauth saml grant connected systems.", csUuids.size());
    } finally {
      OAuthSamlAuthGrantPrometheusMetrics.logEndOfTokenReqAndProcForMultipleCsAtLogin();
      shutdownExecutor(exec);
    }
    
    return success;
  }

  private void shutdownExecutor(ExecutorService exec) {
    // shutdown lets a running task finish but accepts no new one. The one-second wait then bounds
    // how long login handling lingers beyond the ten-second timeout.
    exec.shutdown();
    try {
      if (!exec.awaitTermination(1000L, TimeUnit.MILLISECONDS)) { 
        LOG.warn("Taking longer than {} ms to shutdown retrieveAndPersistToken executor. Forcefully closing this out.", 1000);
        // shutdownNow interrupts the worker, which matters after a timeout, when the token loop
        // may still be running.
        exec.shutdownNow();
      } 
    } catch (InterruptedException e) {
      LOG.error("Received an exception while forcefully closing retrieveAndPersistToken executor.");
      exec.shutdownNow();
      // If this waiting thread is itself interrupted, the executor is still forced down, and the
      // flag is restored for callers.
      Thread.currentThread().interrupt();
    }     
  }
}
