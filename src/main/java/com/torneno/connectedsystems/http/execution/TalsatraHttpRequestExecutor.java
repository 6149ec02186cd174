/*
 * Runs one outbound HTTP call described by a parameters dictionary and turns the outcome into a
 * dictionary Value, on both success and failure. executeHttpRequest resolves the endpoint and
 * builds the request, then adds logging and tracing interceptors to the client builder and turns
 * off connection reuse. An execution strategy adds authentication and may retry, and the status
 * code is checked before the converter reads the body. Any Exception is turned into error info and
 * passed through the same converter, so callers get a result instead of an exception. When a valid
 * timeout is set, an abort task goes on the shared scheduled pool, and the caller's finally block
 * cancels it after the body has been handled.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.http.converter.HttpResponseConverter;
import com.torneno.connectedsystems.http.converter.OutboundIntegrationMetadata;
import com.torneno.connectedsystems.http.exception.ConnectedSystemInvalidCredentialsException;
import com.torneno.connectedsystems.http.exception.HttpStatusCodeException;
import com.torneno.connectedsystems.http.exception.HttpStatusGeneralException;
import com.torneno.connectedsystems.http.exception.IntegrationTimeoutException;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.connectedsystems.http.execution.pipeline.logging.MatchingEndpointLogger;
import com.torneno.connectedsystems.http.execution.strategies.ExecutionStrategyProvider;
import com.torneno.connectedsystems.http.execution.strategies.HttpExecutionStrategy;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.connectedsystems.monitoring.IntegrationLoggingData;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.integration.logging.TalsatraHttpClientBuilderLoggingWrapper;
import com.torneno.integration.logging.HttpClientLoggingHandler;
import com.torneno.object.remote.tracing.TracingHttpRequestInterceptor;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.tracing.SafeTracer;

import java.io.IOException;
import java.net.SocketException;
import java.util.Optional;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

public class TalsatraHttpRequestExecutor {
  private static final Logger LOG = Logger.getLogger(TalsatraHttpRequestExecutor.class);

  /**
   * Its second placeholder is filled with text that already starts with "response=", so that label
   * appears twice in the debug line.
   */
  private static final String responseLoggingFormat = "[REST] %s [response=%s]";
  private static final String HTTPQUERY_WRAPPER_RULE_NAME = "execute";

  private final HttpResponseConverter httpResponseConverter;
  private final HttpErrorInfoProvider httpErrorInfoProvider;
  private final ExecutionStrategyProvider executionStrategyProvider;
  private final HttpRequestFactory httpRequestFactory;
  private final MatchingEndpointLogger matchingEndpointLogger;
  private final ScheduledExecutorService timeOutThreadPool;
  /**
   * Built here rather than injected, so every instance uses its own plain factory.
   */
  private final HttpResponseContextFactory httpResponseContextFactory = new HttpResponseContextFactory();
  private HttpClientLoggingHandler httpClientLoggingHandler;
  private ConnectedSystemDataMapper connectedSystemDataMapper;
  private final SafeTracer safeTracer;
  private final ConnectedSystemFeatureToggles connectedSystemFeatureToggles;


  public TalsatraHttpRequestExecutor(
      HttpResponseConverter httpResponseConverter,
      HttpErrorInfoProvider httpErrorInfoProvider,
      ExecutionStrategyProvider executionStrategyProvider,
      HttpRequestFactory httpRequestFactory,
      ScheduledExecutorService scheduledExecutorService,
      MatchingEndpointLogger matchingEndpointLogger,
      ConnectedSystemDataMapper connectedSystemDataMapper,
      SafeTracer safeTracer,
      ConnectedSystemFeatureToggles connectedSystemFeatureToggles
  ) {
    this.httpResponseConverter = httpResponseConverter;
    this.httpErrorInfoProvider = httpErrorInfoProvider;
    this.executionStrategyProvider = executionStrategyProvider;
    this.httpRequestFactory = httpRequestFactory;
    // The pool must be a ScheduledThreadPoolExecutor, because the next step casts it and enables
    // remove-on-cancel. Abort tasks cancelled after each request then leave the queue at once, and
    // the debug queue size in executeRequestWithConfiguredTimeout counts only live timeouts.
    this.timeOutThreadPool = scheduledExecutorService;
    this.matchingEndpointLogger = matchingEndpointLogger;
    this.connectedSystemDataMapper = connectedSystemDataMapper;

    ((ScheduledThreadPoolExecutor) timeOutThreadPool).setRemoveOnCancelPolicy(true);
    // Starts as the no-op handler, so the logging branch can call it without a null check until
    // setHttpClientLoggingHandler replaces it.
    httpClientLoggingHandler = HttpClientLoggingHandler.NOOP_HANDLER;
    this.safeTracer = safeTracer;
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
  }

  /**
   * Records details into loggingData and diagnosticBuilder along the way. Every Exception is
   * caught and converted into an error result, so the method returns a Value<Dictionary> in both
   * cases.
   */
  public Value<Dictionary> executeHttpRequest(
      Dictionary sharedParameters,
      Dictionary parameters,
      Optional<ConnectedSystem> connectedSystemOptional,
      DiagnosticBuilder diagnosticBuilder,
      HttpExecutionContext httpExecutionContext,
      boolean isWrite,
      IntegrationLoggingData loggingData,
      OutboundIntegrationMetadata outboundIntegrationMetadata
  ) {
    logConnectedSystemInfo(connectedSystemOptional, loggingData);
    String method = (String) parameters.getAtKey("method");
    loggingData.setMethod(method);
    // Declared outside the try so the catch block can hand it to the converter and the finally
    // block can close it; it stays null when failure comes before a response.
    CloseableHttpResponse httpResponse = null;
    // Starts as the default strategy so the catch block can still call returnConnectedSystem() if
    // createStrategy never ran.
    HttpExecutionStrategy executionStrategy = HttpExecutionStrategy.DEFAULT_EXECUTION_STRATEGY;
    String endpointUrl = httpRequestFactory.getEndpointUrl(sharedParameters, connectedSystemOptional);
    matchingEndpointLogger.logMatches(endpointUrl);
    final boolean buildSchemaEnabled = httpExecutionContext.getFlagDefaultFalse("buildSchema");
    final HttpResponseContext httpResponseContext = httpResponseContextFactory.getContext(parameters, diagnosticBuilder, endpointUrl, buildSchemaEnabled, outboundIntegrationMetadata);
    long startTime = System.currentTimeMillis();
    // Reset just before execution, so the timeout check measures only sending and receiving; if an
    // error comes earlier, it still equals startTime.
    long executeStartTime = startTime;
    // The abort task stays scheduled while the body is read, and is cancelled once the request is
    // done.
    AtomicReference<ScheduledFuture<?>> timeoutFuture = new AtomicReference<>();
    try {
      LOG.debug("Creating HTTP request from parameters");
      HttpRequest httpRequest = httpRequestFactory.httpRequestFromParameters(parameters, sharedParameters, diagnosticBuilder, connectedSystemOptional);
      HttpClientBuilder httpClientBuilder;
      if (outboundIntegrationMetadata.isRequestResponseLoggingEnabled()) {
        LOG.debug("Updating HTTP request with logging components");
        // The logging interceptors get null connected system data when no connected system is
        // present.
        final ConnectedSystemData connectedSystemData = connectedSystemOptional.isPresent() ?
              connectedSystemDataMapper.from(connectedSystemOptional.get()).ontoNew() : null;
        final TalsatraHttpClientBuilderLoggingWrapper talsatraClientBuilder = new TalsatraHttpClientBuilderLoggingWrapper(httpRequest.getHttpClientBuilder());
        httpClientLoggingHandler.addLoggingInterceptors(connectedSystemData, talsatraClientBuilder);
        httpClientBuilder = talsatraClientBuilder.getHttpClientBuilder();
      } else {
        httpClientBuilder = httpRequest.getHttpClientBuilder();
      }
      LOG.debug("Disabling connection reuse");
      // Every request built here uses NoConnectionReuseStrategy, so its connection is not kept for
      // reuse after the response.
      httpClientBuilder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);

      if (connectedSystemFeatureToggles.isTraceParentEnabled()) {
        // addInterceptorFirst places the tracing interceptor ahead of interceptors already on the
        // builder.
        httpClientBuilder.addInterceptorFirst(new TracingHttpRequestInterceptor(safeTracer));

      }
      // The request is given back whichever builder the branch above produced, so the interceptors
      // and reuse setting apply when it executes.
      httpRequest.setHttpClientBuilder(httpClientBuilder);
      LOG.debug("Creating execution strategy from parameters");
      executionStrategy = executionStrategyProvider.createStrategy(httpRequest, sharedParameters, connectedSystemOptional, diagnosticBuilder);

      LOG.debug("Executing HTTP request with strategy " + executionStrategy.getClass().getSimpleName());
      executeStartTime = System.currentTimeMillis();
      // The shared future reference lets this method's finally block cancel the abort task that
      // the timeout path schedules.
      httpResponse = executeRequestWithConfiguredTimeout(parameters, executionStrategy, httpRequest, isWrite, timeoutFuture);
      // The status is stored before the error check so the catch block can read it; for example, a
      // 404 with a connected system is reported as invalid credentials.
      loggingData.setStatusCode(httpResponse.getStatusLine().getStatusCode());
      throwIfErrorResponse(httpRequest, httpResponse, httpRequest.getMethod(), ConnectedSystemAuthUtil.getConnectedSystemAuthType(connectedSystemOptional));
      loggingData.setSuccess(true);
      return processValidResponse(httpResponseContext, httpResponse, executionStrategy, connectedSystemOptional);

    } catch (Exception e) {
      LOG.debug("Creating HTTP error response because exception occurred: " + e);
      // A timeout marks both request and download end times, and the exception is replaced, so
      // error info is built from IntegrationTimeoutException.
      if (checkForTimeoutException(e, parameters, executeStartTime)) {
        loggingData.setTimedOut(true);
        diagnosticBuilder.markRequestEndTime();
        diagnosticBuilder.markDownloadEndTime();
        e = new IntegrationTimeoutException();
      } else if (loggingData.getStatusCode() != null && loggingData.getStatusCode() == 404 && connectedSystemOptional.isPresent()) {
        e = new ConnectedSystemInvalidCredentialsException(e.getMessage());
      }

      HttpErrorInfo httpErrorInfo = httpErrorInfoProvider.getHttpErrorInfo(endpointUrl, e);
      diagnosticBuilder.addErrorInfoToDiagnostics(httpErrorInfo);
      logIntegrationException(httpErrorInfo);
      // httpResponse may be null here, and the connected system is passed on only when the
      // strategy asks for it.
      Value<Dictionary> result = httpResponseConverter.toDictionary(httpResponseContext, httpResponse, httpErrorInfo,
          executionStrategy.returnConnectedSystem() ? connectedSystemOptional : Optional.empty());
      logResponse(result);
      LOG.debug("Returning HTTP error response");
      return result;
    } finally {
      if (timeoutFuture.get() != null) {
        // cancel(false) does not interrupt an abort task that is already running; with
        // remove-on-cancel, a pending task is dropped from the pool queue.
        timeoutFuture.get().cancel(false);
      }
      if (httpResponse != null) {
        try {
          // A failure to close is only logged, so it never replaces the result already chosen.
          httpResponse.close();
        } catch (IOException e) {
          LOG.error("Error while closing http response:" + e.getMessage());
        }
      }
    }
  }

  /**
   * True for an IntegrationTimeoutException, or when the cause is a SocketException, a valid
   * timeout is set and more than that many seconds have passed since executeStartTime. Example:
   * timeout 30 gives 30000 ms; a SocketException cause after 31000 ms counts as a timeout, while
   * one after 29000 ms does not.
   */
  public boolean checkForTimeoutException(Exception e, Dictionary parameters, long executeStartTime) {
    return ((e.getCause() instanceof SocketException && getTimeout(parameters).isPresent()) &&
            System.currentTimeMillis() - executeStartTime > getTimeout(parameters).get() * 1000) ||
        e instanceof IntegrationTimeoutException;
  }

  /**
   * With a valid timeout, an abort task is scheduled for that many seconds, the same value goes to
   * execute in milliseconds, and an abort-caused SocketException becomes
   * IntegrationTimeoutException. Without one, the request runs with a null timeout.
   */
  private CloseableHttpResponse executeRequestWithConfiguredTimeout(
      Dictionary parameters,
      HttpExecutionStrategy executionStrategy,
      HttpRequest httpRequest,
      boolean isWrite,
      AtomicReference<ScheduledFuture<?>> timeoutFuture) throws Exception {
    CloseableHttpResponse httpResponse;
    long startTime = System.currentTimeMillis();
    Optional<Long> timeout = getTimeout(parameters);
    if (timeout.isPresent()) {
      long configuredTimeout = timeout.get();
      LOG.debug("Executing HTTP request when timeout is set to " + configuredTimeout);
      // getTimeout caps the value at 300, so toIntExact cannot overflow; 300 seconds becomes
      // 300000 ms.
      Integer connectionTimeoutMillis = Math.toIntExact(configuredTimeout) * 1000;
      // Set by the abort task so the catch below can tell a SocketException caused by the abort
      // from any other socket failure.
      AtomicBoolean httpRequestAborted = new AtomicBoolean(false);

      HttpIntegrationProductMetricsLogger.logIntegrationExecutedWithTimeout(isWrite, configuredTimeout);
      try {
        // Aborts the request once the configured timeout has elapsed
        TimerTask task = new TimerTask() {
          @Override
          public void run() {
            // Measures how late the task ran past the intended deadline: start 1000, timeout 30000
            // ms and run at 31050 gives a wait of 50 ms.
            long waitTime = System.currentTimeMillis() - (startTime + (long) connectionTimeoutMillis);
            HttpIntegrationProductMetricsLogger.logIntegrationTimeoutThreadPoolWait(waitTime);
            if (httpRequest != null) {
              // The flag is set before abort, so when abort makes the pending execution throw, the
              // catch already sees true.
              httpRequestAborted.set(true);
              httpRequest.abort();
            }
          }
        };
        // The future goes into the caller's reference, not into a local, so the abort can still
        // fire while the caller reads the body.
        timeoutFuture.set(timeOutThreadPool.schedule(task, configuredTimeout, TimeUnit.SECONDS));
        httpResponse = execute(httpRequest, executionStrategy, connectionTimeoutMillis);
      } catch (SocketException se) {
        // Only a SocketException is inspected here; any other exception from an aborted request
        // propagates unchanged to the caller's timeout check.
        if (httpRequestAborted.get()) {
          HttpIntegrationProductMetricsLogger.logIntegrationExceededConfiguredTimeout(isWrite, configuredTimeout);
          LOG.debug("Integration execution time exceeded the configured timeout");
          throw new IntegrationTimeoutException();
        } else {
          LOG.debug(se);
          throw se;
        }
      } finally {
        // Only logs the pool queue size; the abort task is deliberately left scheduled here.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Finishing handling integration request. There are currently: "
              + ((ScheduledThreadPoolExecutor) timeOutThreadPool).getQueue().size()
              + " requests  with timeouts currently executing/pending timeout");
        }
      }
    } else {
      LOG.debug("Executing HTTP request when timeout is not set");
      httpResponse = execute(httpRequest, executionStrategy, null);
    }
    return httpResponse;
  }

  /**
   * Replaces the no-op handler; it is used only by later requests whose metadata enables request
   * and response logging.
   */
  public void setHttpClientLoggingHandler(HttpClientLoggingHandler httpClientLoggingHandler) {
    this.httpClientLoggingHandler = httpClientLoggingHandler;
  }

  /**
   * Only an INTEGER value of "timeout" counts; a missing key or any other type gives empty.
   * Examples: 0 gives empty, 1 gives 1, 300 gives 300, and 301 gives empty.
   */
  private Optional<Long> getTimeout(Dictionary parameters) {
    Variant timeoutParam = parameters.get("timeout");
    Long timeout = null;
    if (timeoutParam != null && timeoutParam.getRuntimeValue().getType().equals(Type.INTEGER)) {
      timeout = (Long) timeoutParam.getRuntimeValue().longValue();
      if (timeout < 1 || timeout > 300) {
        // timeouts outside 1 to 300 seconds are ignored
        return Optional.empty();
      }
    }
    return Optional.ofNullable(timeout);
  }


  /**
   * Uses the same converter as the error path but without error info, and includes the connected
   * system only when the strategy asks for it.
   */
  private Value<Dictionary> processValidResponse(
      final HttpResponseContext httpResponseContext,
      final HttpResponse httpResponse,
      final HttpExecutionStrategy executionStrategy,
      Optional<ConnectedSystem> connectedSystemOptional) {
    LOG.debug("Processing valid HTTP response using parse type " + httpResponseContext.getRuntimeBodyParseType().name());
    Value<Dictionary> result = httpResponseConverter.toDictionary(httpResponseContext, httpResponse,
        executionStrategy.returnConnectedSystem() ? connectedSystemOptional : Optional.empty());
    logResponse(result);
    LOG.debug("Returning processed HTTP response");
    return result;
  }

  private void logResponse(Value<Dictionary> result) {
    // The check avoids formatting the whole result dictionary when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format(responseLoggingFormat, HTTPQUERY_WRAPPER_RULE_NAME, "response=" + result));
    }
  }

  private CloseableHttpResponse execute(
      final HttpRequest httpRequest,
      final HttpExecutionStrategy strategy,
      final Integer connectionTimeoutMillis
  ) throws IOException, TalsatraException {
    // Authentication goes onto the request before the first send, so the initial attempt already
    // carries the strategy's credentials.
    strategy.addAuthenticationToRequest(httpRequest);
    CloseableHttpResponse httpResponse = httpRequest.execute(connectionTimeoutMillis);

    // If necessary, the strategy prepares the request and retries it
    httpResponse = (CloseableHttpResponse) strategy.retryIfRequired(httpResponse, connectionTimeoutMillis);
    return httpResponse;
  }

  /**
   * Status 305 (use proxy) and every code of 400 or above are errors; for example, 200 and 302
   * pass, while 305, 404 and 500 are sent to the helper that builds the exception.
   */
  private void throwIfErrorResponse(HttpRequest httpRequest, HttpResponse httpResponse, String method, String authType) throws HttpStatusCodeException, HttpStatusGeneralException {
    int statusCode = httpResponse.getStatusLine().getStatusCode();

    if (statusCode == HttpStatus.SC_USE_PROXY || statusCode >= 400) {
      LOG.debug("Response status code is " + statusCode);
      HttpStatusCodeExceptionHelper.throwHttpErrorException(httpRequest, httpResponse, method, statusCode, authType);
    }
  }

  private void logConnectedSystemInfo(Optional<ConnectedSystem> connectedSystemOptional, IntegrationLoggingData loggingData) {
    // Nothing is recorded without a connected system; otherwise a metric is counted, and the UUID
    // and integration type go into the logging data.
    connectedSystemOptional.ifPresent(connectedSystem -> {
      HttpIntegrationProductMetricsLogger.logIntegrationWithConnectedSystem();
      loggingData.setConnectedSystemUuid(connectedSystem.getUuid());
      loggingData.setConnectedSystemTypeName(connectedSystem.getIntegrationType());
    });
  }

  /**
   * Logs the runtime title and message from the error info at error level for every failed
   * execution, including timeouts.
   */
  private void logIntegrationException(HttpErrorInfo httpErrorInfo) {
    String title = httpErrorInfo.getRuntimeErrorTitle();
    String message = httpErrorInfo.getRuntimeErrorMessage();

    String logMessage = "ConnectorRuntimeException [title=" + title + ", " + message + "]";
    LOG.error(logMessage);
  }
}
