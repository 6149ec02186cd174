package com.torneno.connectedsystems.http.converter.bodyparsing.util;

import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Utility class to manage the creation of ParsedResult objects while parsing documents.
 */
public final class DocumentParsingUtil {
  /**
   * Static helpers only, so the class is never instantiated.
   */
  private DocumentParsingUtil() {}

  /**
   * Attempt to parse Documents only if there is no error
   */
  public static boolean shouldAttemptToParseDocuments(HttpErrorInfo error) {
    // A null error means the call succeeded, so documents are parsed only then. Any error info
    // skips parsing.
    return error == null;
  }

  /**
   * Prepares a ParsedResult with an empty document body and the given error info
   */
  public static ParsedResult prepareDocumentParsingErrorResponse(ServiceContextProvider serviceContextProvider, HttpErrorInfo httpErrorInfo) {
    //Build session from the service context
    ServiceContext context = serviceContextProvider.get();
    // The caller's locale and time zone go into the session the document cast below uses.
    Session session = new SessionImpl(context.getLocale(), context.getTimeZone());

    //Null document value as the body
    Value body = Type.DOCUMENT.cast(Type.STRING.valueOf(null), session);

    // The body is always the null document value. The error info is passed on as given.
    return ParsedResult.from(body, httpErrorInfo);
  }

}
