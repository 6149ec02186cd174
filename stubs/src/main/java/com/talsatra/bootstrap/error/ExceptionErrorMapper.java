// Stand-in for the platform: the maker's bootstrap library. Maps the usual failures of an HTTP call
// to an ErrorTuple whose texts come from the caller's bundles under the keys below; a refused
// connection counts as a proxy fault when a proxy is in use.
package com.talsatra.bootstrap.error;

import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.bootstrap.utils.TriFunction;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ExceptionErrorMapper<E> {
  private final Localizer executionLocalizer;
  private final Localizer designerLocalizer;
  private final boolean proxyEnabled;
  private final TriFunction<String, String, String, E> builder;

  public ExceptionErrorMapper(Localizer executionLocalizer, Localizer designerLocalizer, boolean proxyEnabled,
      TriFunction<String, String, String, E> builder) {
    this.executionLocalizer = executionLocalizer;
    this.designerLocalizer = designerLocalizer;
    this.proxyEnabled = proxyEnabled;
    this.builder = builder;
  }

  public ErrorTuple<E> getErrorForException(Exception e) {
    if (e instanceof UnknownHostException) {
      return tuple("error.unknownHost", e.getMessage());
    }
    if (e instanceof HttpHostConnectException) {
      return tuple(proxyEnabled ? "error.invalidProxy" : "error.connectionRefused", e.getMessage());
    }
    if (e instanceof ConnectTimeoutException) {
      return tuple("error.connectionTimeout", e.getMessage());
    }
    if (e instanceof SocketTimeoutException) {
      return tuple("error.socketTimeout", e.getMessage());
    }
    if (e instanceof URISyntaxException) {
      return tuple("error.uriSyntax", e.getMessage());
    }
    if (e instanceof ResponseSizeException) {
      return new ErrorTuple<>("error.responseSize", builder, executionLocalizer, designerLocalizer,
          new ErrorTuple.ErrorParameters().titleParameters(new Object[] {((ResponseSizeException) e).getSizeInMB()})
              .messageParameters(new Object[] {((ResponseSizeException) e).getSizeInMB()}));
    }
    if (e instanceof JsonProcessingException) {
      return tuple("error.invalidJson", e.getMessage());
    }
    if (e instanceof ClientProtocolException) {
      return tuple("error.clientProtocol", e.getMessage());
    }
    return tuple("error.default", e.getClass().getName() + ": " + e.getMessage());
  }

  private ErrorTuple<E> tuple(String key, String detail) {
    return new ErrorTuple<>(key, builder, executionLocalizer, designerLocalizer,
        new ErrorTuple.ErrorParameters().detailParameters(new Object[] {detail}));
  }
}
