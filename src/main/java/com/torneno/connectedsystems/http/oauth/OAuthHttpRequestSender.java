package com.torneno.connectedsystems.http.oauth;

import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which will handle sending the OAuth authentication requests and setting the timeouts
 */
public class OAuthHttpRequestSender {
    private static final Logger LOG = LoggerFactory.getLogger(OAuthHttpRequestSender.class);
    /**
     * A null timeout tells execute to use its default timeout, and no abort task is scheduled for
     * these requests.
     */
    private static Integer USE_DEFAULT_TIMEOUT = null; // OAuth Requests will always be done with the default timeout

    private final CertificateSslContextFactory sslContextFactory;
    private final ProxyConfiguration proxyConfiguration;
    private final ScheduledExecutorService timeOutThreadPool;
    private final FeatureToggles featureToggles;

    /**
     * Constructor for OAuthHttpRequestSender
     * @param sslContextFactory SSL Context Factory object
     * @param proxyConfiguration Proxy configuration settings object
     * @param timeOutThreadPool A thread pool which is responsible for setting the timeout of the HTTP request
     */
    OAuthHttpRequestSender(CertificateSslContextFactory sslContextFactory,
                           ProxyConfiguration proxyConfiguration,
                           ScheduledExecutorService timeOutThreadPool,
                           FeatureToggles featureToggles) {
        this.sslContextFactory = sslContextFactory;
        this.proxyConfiguration = proxyConfiguration;
        this.timeOutThreadPool = timeOutThreadPool;
        this.featureToggles = featureToggles;
    }

    /**
     * Sends an HTTP request with the default timeout
     * @param post HttpPost object
     * @return Http response
     * @throws IOException
     * @throws TalsatraException
     */
    public HttpResponse sendRequest(HttpPost post) throws IOException, TalsatraException {
        // Each call builds its own HttpRequest, so no connection or abort state is shared between
        // concurrent OAuth requests.
        HttpRequest httpRequest = new HttpRequest(sslContextFactory, proxyConfiguration, featureToggles);
        httpRequest.configureOAuthTokenBaseRequest(post);
        return httpRequest.execute(USE_DEFAULT_TIMEOUT);
    }

    /**
     * Sends an HTTP request with a timeout
     * @param post HttpPost object
     * @param connectionTimeoutInMs time in milliseconds that client has before a timeout occurs
     * @param httpRequestWatcher object which tracks if the timeout ran out
     * @return Http Response object
     * @throws IOException
     * @throws TalsatraException
     */
    public HttpResponse sendRequest(HttpPost post, Integer connectionTimeoutInMs, HttpRequestWatcher httpRequestWatcher) throws
            IOException, TalsatraException {
        HttpRequest httpRequest = new HttpRequest(sslContextFactory, proxyConfiguration, featureToggles);
        httpRequest.configureOAuthTokenBaseRequest(post);

        ScheduledFuture<?> timeoutFuture = null;
        // The try exists so the scheduled abort is cancelled and the debug summary is logged whether execute returns or throws.
        try {
            // Ensure there is a valid timeout
            if (connectionTimeoutInMs != null && connectionTimeoutInMs > 0) {
                long configuredTimeout = connectionTimeoutInMs.longValue();

                LOG.debug("Executing HTTP request when timeout is set to {}", configuredTimeout);
                // Schedule the abort of the HTTP request once the timeout has passed
                timeoutFuture = timeOutThreadPool.schedule(new OAuthHttpRequestTimerTask(httpRequest, httpRequestWatcher),
                        configuredTimeout, TimeUnit.MILLISECONDS);
            }

            // Execute OAuth request, this is a blocking operation
            return httpRequest.execute(connectionTimeoutInMs);

        } finally {
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
            }
            if (LOG.isDebugEnabled()) {
                // Assumes the pool is a ScheduledThreadPoolExecutor; any other
                // ScheduledExecutorService fails this cast, but only when debug logging is
                // enabled.
                ScheduledThreadPoolExecutor threadPool = (ScheduledThreadPoolExecutor) timeOutThreadPool;
                LOG.debug("Finished handling OAuth HTTP request that was sent to " +
                                "the URI '{}'. There are currently '{}' requests with timeouts currently executing/pending timeout",
                        httpRequest.getURI(), threadPool.getQueue().size());
            }
        }
    }

    /**
     * Class which manages the timeout of a oauth http request
     */
    static class OAuthHttpRequestTimerTask extends TimerTask {
        private final HttpRequest httpRequest;
        private final HttpRequestWatcher httpRequestWatcher;

        /**
         * Constructor for OAuthHttpRequestTimerTask object
         * @param httpRequest a HttpRequest object which is sending the OAuth Authentication request
         * @param httpRequestWatcher watcher which records that the request was aborted
         */
        OAuthHttpRequestTimerTask(HttpRequest httpRequest, HttpRequestWatcher httpRequestWatcher) {
            this.httpRequest = httpRequest;
            this.httpRequestWatcher = httpRequestWatcher;
        }

        /**
         * Marks the request as aborted and aborts the OAuth request
         */
        @Override
        public void run() {
            if(this.httpRequest != null) {
                // The flag is set before abort so that when the blocked execute call fails, the
                // caller already sees didTimerRunOut return true. A watcher must be given whenever
                // a timeout is scheduled.
                httpRequestWatcher.httpRequestAborted.set(true);
                httpRequest.abort();
            }
        }
    }

    /**
     * Class which tracks if the timeout has ran out and if the request was aborted
     */
    static class HttpRequestWatcher {
        private final AtomicBoolean httpRequestAborted = new AtomicBoolean(false);

        /**
         * Determines if the request has timed out
         * @return HTTP Request has timed out or not
         */
        public boolean didTimerRunOut() {
            return this.httpRequestAborted.get();
        }
    }
}
