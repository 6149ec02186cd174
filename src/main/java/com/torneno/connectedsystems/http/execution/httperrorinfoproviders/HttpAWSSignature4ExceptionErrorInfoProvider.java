/*
 * Maps an AWS Signature V4 failure to HTTP error info, using a fixed error code and the endpoint
 * as the only message token.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.aws4auth.exception.AWSSigV4Exception;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

public class HttpAWSSignature4ExceptionErrorInfoProvider implements HttpErrorInfoProvider {

    private final ServiceContextProvider contextProvider;
    public static final String AWS_SIGNATURE_V4_ERROR_CODE = "awsSignatureV4Failed";

    public HttpAWSSignature4ExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }
    @Override
    public HttpErrorInfo getHttpErrorInfo(String strippedEndpoint, Exception e) {
        ServiceContext sc = contextProvider.get();
        // Input exception e should always be an instance of AWSSigV4Exception
        if (e instanceof AWSSigV4Exception) {
            // The exception is not passed on, so the detail falls back to the no-details text.
            return new HttpErrorInfo(sc, AWS_SIGNATURE_V4_ERROR_CODE, new String[] {strippedEndpoint});
        } else {
            // Any other exception type is rejected instead of being mapped.
            throw new IllegalArgumentException("Exception e should always be an instance of AWSSigV4Exception");
        }
    }
}
