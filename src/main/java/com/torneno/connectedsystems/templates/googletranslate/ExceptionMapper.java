/*
 * Turns exceptions from building the Translate client or calling the service into a localized
 * IntegrationError with a title, a message and usually a detail. mapException dispatches on the
 * exception type. A TranslateException is unwrapped further, through its cause and its cause's
 * cause, to find an HTTP, DNS or signature failure. Each outcome picks a resource key such as
 * "error.privatekey", which the Localizer turns into texts. Anything unrecognised falls back to
 * "error.googlehttpdefault".
 */
package com.torneno.connectedsystems.templates.googletranslate;

import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.fasterxml.jackson.core.JsonParseException;
import com.google.api.client.http.HttpResponseException;
import com.google.cloud.translate.TranslateException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.SignatureException;

/**
 * Map a {@link Exception} from the service to a Java-client {@link IntegrationError}.
 */
public class ExceptionMapper {


  /**
   * Supplies all titles, messages and details of the errors built here.
   */
  private Localizer localizer;

  public ExceptionMapper(Localizer localizer) {
    this.localizer = localizer;
  }


  public IntegrationError mapException(Exception e) {
    //  API errors
    if (e instanceof TranslateException) {
      TranslateException translateException = (TranslateException) e;
      return mapTranslateException(translateException);
    }

    if(e instanceof IllegalArgumentException){
      IllegalArgumentException illegalArgumentException = (IllegalArgumentException) e;
      return mapIllegalArgumentException(illegalArgumentException);
    }

    //  JSON Parse error
    if (e instanceof JsonParseException) {
      return getJsonParseException();
    }
    
    if (e instanceof ResponseSizeException) {
      return getResponseSizeError((ResponseSizeException) e);
    }

    // Every remaining IOException, like every IllegalArgumentException above, is reported with the
    // private-key error, whatever its message.
    if (e instanceof IOException) {
      return mapIOException((IOException) e);
    }

    return getDefaultIntegrationError();
  }

  private IntegrationError mapIOException(IOException ioException) {
    return getPrivateKeyError();
  }

  private IntegrationError mapIllegalArgumentException(IllegalArgumentException illegalArgumentException){
    return getPrivateKeyError();
  }

  private IntegrationError mapTranslateException(TranslateException translateException) {
     //Proxy error
    if(translateException.getCode() == 407){
      return getProxyAuthError();
    }

    if (translateException.getCause() instanceof HttpResponseException) {
      return getHttpResponseError((HttpResponseException) translateException.getCause());
    }
    if (translateException.getCause() instanceof UnknownHostException) {
      return getUnknownHostError();
    }
    // UnknownHostException is an IOException, so it must be tested before this branch to keep its
    // own message.
    if (translateException.getCause() instanceof IOException) {
      return mapNestedIOException(translateException);
    }

    return getDefaultIntegrationError();
  }

  private IntegrationError mapNestedIOException(TranslateException translateException) {
    IOException ioException = (IOException) translateException.getCause();
    // Looks one level deeper, at the IOException's own cause; a SignatureException there means a
    // private-key error, and any other cause falls back to the default.
    if (ioException.getCause() instanceof HttpResponseException) {
      HttpResponseException httpResponseException = (HttpResponseException) ioException.getCause();
      return getHttpResponseError(httpResponseException);
    }
    if (ioException.getCause() instanceof SignatureException) {
      return getPrivateKeyError();
    }

    return getDefaultIntegrationError();
  }

  private IntegrationError getResponseSizeError(ResponseSizeException responseSizeException) {
    return IntegrationError.builder()
        .title(localizer.getTitle("error.responseSize"))
        .message(localizer.getMessage("error.responseSize", responseSizeException.getSizeInMB()))
        .detail(localizer.getDetail("error.responseSize"))
        .build();
  }

  private IntegrationError getHttpResponseError(HttpResponseException ex) {
    // The HTTP status code fills the message and the response body fills the detail; for a 403 the
    // message key is formatted with 403.
    return IntegrationError.builder()
        .title(localizer.getTitle("error.googlehttp"))
        .message(localizer.getMessage("error.googlehttp", ex.getStatusCode()))
        .detail(localizer.getDetail("error.googlehttp", ex.getContent()))
        .build();
  }

  private IntegrationError getPrivateKeyError() {
    return getIntegrationErrorForKey("error.privatekey");
  }

  private IntegrationError getProxyAuthError(){
    return getIntegrationErrorForKey("error.proxyauth");
  }

  private IntegrationError getUnknownHostError(){
    return getIntegrationErrorForKey("error.unknownhost");
  }

  /**
   * Reads title, message and detail under the same key, with no format arguments.
   */
  private IntegrationError getIntegrationErrorForKey(String key) {
    return new IntegrationError.IntegrationErrorBuilder()
        .title(localizer.getTitle(key))
        .message(localizer.getMessage(key))
        .detail(localizer.getDetail(key))
        .build();
  }

  private IntegrationError getJsonParseException() {
    return IntegrationError.builder()
        .title(localizer.getTitle("error.jsonparse"))
        .message(localizer.getMessage("error.jsonparse"))
        .detail(localizer.getDetail("error.jsonparse"))
        .build();
  }


  private IntegrationError getDefaultIntegrationError() {
    // Sets only title and message, leaving detail unset.
    return IntegrationError.builder().title(localizer.getTitle("error.googlehttpdefault"))
        .message(localizer.getMessage("error.googlehttpdefault"))
        .build();
  }

}
