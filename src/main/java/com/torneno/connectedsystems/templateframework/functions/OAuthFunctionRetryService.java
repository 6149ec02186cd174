/*
 * Reruns a function that takes an ExecutionContext when it throws ExpiredTokenException,
 * refreshing the OAuth access token between attempts. retryFunction starts at attempt 1 and hands
 * off to retryRecursive. On each expiry, retryRecursive refreshes the token for the connected
 * system and rebuilds the context with that token and the next attempt number, then recurses. Once
 * the call limit is reached it throws a refresh-resulted-in-invalid-token exception.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;

import java.util.function.Function;

/**
 * Provides automatic retrying of {@link Function}s that fail due to {@link ExpiredTokenException}.
 */
public class OAuthFunctionRetryService {

  /**
   * Counts total calls, not retries: at most three calls and two token refreshes.
   */
  public static final int MAX_FUNCTION_CALLS = 3;

  private final CstOAuthTokenService cstfAuthTokenService;

  public OAuthFunctionRetryService(CstOAuthTokenService cstfAuthTokenService) {
    this.cstfAuthTokenService = cstfAuthTokenService;
  }

  public <T> T retryFunction(Function<ExecutionContext, T> retryableFunction,
                             ExecutionContext executionContext,
                             String connectedSystemUuid,
                             OAuthConfigurationData oAuthConfigurationData) throws CstOAuthTokenServiceException {
    // Attempt numbering starts at 1, matching the comparison against MAX_FUNCTION_CALLS below.
    return retryRecursive(retryableFunction, executionContext, connectedSystemUuid, oAuthConfigurationData, 1);
  }

  private <T> T retryRecursive(Function<ExecutionContext, T> retryableFunction,
                               ExecutionContext executionContext,
                               String connectedSystemUuid,
                               OAuthConfigurationData oAuthConfigurationData,
                               int currentAttemptNumber) throws CstOAuthTokenServiceException {
    try {
      return retryableFunction.apply(executionContext);
    } catch (ExpiredTokenException e) {
      // Trace: attempt 1 fails, refresh, attempt 2; it fails, refresh, attempt 3; it fails and 3 <
      // 3 is false, so the exception is thrown.
      if (currentAttemptNumber < MAX_FUNCTION_CALLS) {
        // A refresh failure throws CstOAuthTokenServiceException out of the whole retry chain.
        String newAccessToken = cstfAuthTokenService.refreshAccessToken(connectedSystemUuid, oAuthConfigurationData);
        int nextAttemptNumber = currentAttemptNumber + 1;
        // The new context copies the old one but carries the fresh token and the attempt number,
        // so the function can see which attempt it is on.
        ExecutionContext newContext =
            ExecutionContextBuilder.get().from(executionContext).accessToken(newAccessToken).attemptNumber(nextAttemptNumber).build();
        return retryRecursive(retryableFunction, newContext, connectedSystemUuid, oAuthConfigurationData, nextAttemptNumber);
      }

      // The original ExpiredTokenException is not attached to the thrown exception.
      throw CstOAuthTokenServiceException.RefreshResultedInvalidToken();
    }
  }
}
