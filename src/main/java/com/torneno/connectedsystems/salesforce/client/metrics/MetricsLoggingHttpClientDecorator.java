/*
 * Times each request sent through the wrapped HTTP client and reports the result as a metrics
 * record. execute calls the delegate and reads the response's Content-Length. It pulls a
 * correlation ID and route from the HttpContext, builds a SalesforceClientMetricsData and hands it
 * to the SalesforceClientMetricsLogger before returning the untouched response.
 */
package com.torneno.connectedsystems.salesforce.client.metrics;

import com.torneno.connectedsystems.salesforce.client.AbstractHttpClientDecorator;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Decorates an HTTP client to log duration and content length metrics for each call.
 */
public class MetricsLoggingHttpClientDecorator extends AbstractHttpClientDecorator {
    private SalesforceClientMetricsLogger salesforceClientMetricsLogger;

    public MetricsLoggingHttpClientDecorator(CloseableHttpClient httpClient, SalesforceClientMetricsLogger salesforceClientMetricsLogger) {
        super(httpClient);
        this.salesforceClientMetricsLogger = salesforceClientMetricsLogger;
    }

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request, HttpContext httpContext) throws IOException {
        // If the delegate throws, the exception leaves execute here and no metrics record is
        // logged.
        long startTime = System.nanoTime();
        CloseableHttpResponse response = httpClient.execute(request, httpContext);
        long endTime = System.nanoTime();

        // A missing header counts as length 0; a value that is not a decimal int makes parseInt
        // throw NumberFormatException.
        Header contentLengthHeader = response.getFirstHeader("Content-Length");
        int contentLength = contentLengthHeader != null ? Integer.parseInt(contentLengthHeader.getValue())
            : 0;
        // The context must hold correlationId and route attributes, since toString on a missing
        // one throws NullPointerException. Duration is truncated to whole milliseconds and then
        // turned into seconds: 1,234,567,890 ns gives 1234 ms and 1.234 s.
        SalesforceClientMetricsData sfMetricsData = SalesforceClientMetricsData.builder()
            .setCorrelationId(httpContext.getAttribute("correlationId")
                .toString())
            .setApiEndpoint(httpContext.getAttribute("route")
                .toString())
            .setApiCallDurationS((double) TimeUnit.NANOSECONDS.toMillis(endTime - startTime) / 1000)
            .setApiCallResponseContentLength(contentLength)
            .build();
        salesforceClientMetricsLogger.log(sfMetricsData);
        return response;
    }
}
