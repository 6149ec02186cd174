/*
 * Signs outgoing requests with AWS Signature Version 4 and also acts as a result strategy that
 * answers true to returnConnectedSystem. addAuthenticationToRequest first checks the access and
 * secret keys. Then generateCanonicalRequest copies the method, URI, query parameters, headers and
 * body stream of the HttpRequest into an AWSSigV4Request. The wrapper signs that request with the
 * stored config, and the signed request's headers are written back onto the request.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.aws4auth.exception.AWSSigV4Exception;
import com.torneno.aws4auth.model.AWSSigV4AuthConfig;
import com.torneno.aws4auth.model.AWSSigV4Method;
import com.torneno.aws4auth.model.AWSSigV4Request;
import com.torneno.connectedsystems.http.aws4auth.AwsSignatureV4ServiceWrapper;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;

public class AWS4AuthenticationStrategy implements HttpAuthenticationStrategy, HttpResultStrategy {

    private final AWSSigV4AuthConfig awsSigV4AuthConfig;
    private final AwsSignatureV4ServiceWrapper aws4Signer;

    public AWS4AuthenticationStrategy(final AWSSigV4AuthConfig awsSigV4AuthConfig,
                                      AwsSignatureV4ServiceWrapper aws4Signer) {
        this.awsSigV4AuthConfig = awsSigV4AuthConfig;
        this.aws4Signer = aws4Signer;
    }

    @Override
    public void addAuthenticationToRequest(final HttpRequest httpRequest) {
        // Checked before any request data is read, so a missing key fails with a RuntimeException
        // and nothing is signed or changed on the request.
        if (Strings.isNullOrEmpty(awsSigV4AuthConfig.getAccessKey())
                || Strings.isNullOrEmpty(awsSigV4AuthConfig.getSecretKey())
        ) {
            throw new RuntimeException("Access Key and Secret Key must not be null or empty");
        }

        // Generate AWSSigV4Request
        final AWSSigV4Request awsSigV4Request = generateCanonicalRequest(httpRequest);

        // Sign the AWSSigV4Request based on the AWSSigV4AuthConfig
        aws4Signer.sign(awsSigV4Request, awsSigV4AuthConfig);

        // Add the headers from AWSSigV4Request to HttpRequest
        final List<Header> headers = awsSigV4Request.getHeaders();
        // setHeaders replaces every header already on the request with the signed request's list,
        // so afterwards the request carries exactly the headers the signing request holds after
        // signing.
        httpRequest.getRequestBase().setHeaders(headers.toArray(new Header[0]));
    }

    /**
     * This is a helper method to map all required fields into a {@link AWSSigV4Request} from {@link HttpRequest}
     */
    private AWSSigV4Request generateCanonicalRequest(final HttpRequest httpRequest) throws AWSSigV4Exception {
        try {
            // The entity may be null, in which case a null body stream is passed to the signer.
            final HttpEntity entity = httpRequest.getRuntimeEntitySupplier().get();
            final HttpUriRequest requestBase = httpRequest.getRequestBase();

            List<Header> headers = null;
            final Header[] headerArray = requestBase.getAllHeaders();
            if (headerArray != null) {
                // Copied into an ArrayList because the list returned by Arrays.asList has a fixed
                // size.
                headers = new ArrayList<>(Arrays.asList(headerArray));
            }

            final URI uri = requestBase.getURI();

            String endpointUrl = httpRequest.getRequestBase().getRequestLine().getUri();

            //Extract query params from uri
            URIBuilder builder = new URIBuilder(uri);
            // Query parameters are parsed from the URI, e.g. a URI ending in ?a=1&b=2 gives the
            // pairs a=1 and b=2; the request-line URI string is passed separately as the endpoint.
            final List<NameValuePair> parameters = builder.getQueryParams();

            // Enum valueOf needs an exact constant name such as "GET"; any other name throws
            // IllegalArgumentException, which the catch below does not convert.
            final AWSSigV4Method httpMethod = AWSSigV4Method.valueOf(httpRequest.getMethod());
            final InputStream content = entity != null ? entity.getContent() : null;

            return new AWSSigV4Request(
                    content,
                    httpMethod,
                    endpointUrl,
                    System.currentTimeMillis(),
                    headers,
                    parameters
            );
        } catch (IOException | TalsatraException e) {
            // IOException and TalsatraException are rethrown as AWSSigV4Exception, which keeps only
            // the message.
            throw new AWSSigV4Exception(e.getMessage());
        }
    }

    @Override
    public boolean returnConnectedSystem() {
        return true;
    }

}
