/*
 * Maps a connected-system invalid-credentials exception to HTTP error info under the
 * http404ConnectedSystem code. The endpoint is the only message token, and the exception is kept
 * for the detail text.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.exception.ConnectedSystemInvalidCredentialsException;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

public class HttpConnectedSystemInvalidCredentialsExceptionErrorInfoProvider implements HttpErrorInfoProvider {

    private final ServiceContextProvider contextProvider;

    public HttpConnectedSystemInvalidCredentialsExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public HttpErrorInfo getHttpErrorInfo(String strippedEndpoint, Exception e) {
        ServiceContext sc = contextProvider.get();
        // Other exception types throw IllegalArgumentException instead of receiving a general
        // code.
        if (e instanceof ConnectedSystemInvalidCredentialsException) {
            return new HttpErrorInfo(sc, "http404ConnectedSystem", new String[] { strippedEndpoint}, e);
        } else {
            throw new IllegalArgumentException("Exception e should always be an instance of ConnectedSystemInvalidCredentialsException");
        }
    }
}
