package com.torneno.connectedsystems.http.converter.bodyparsing;

import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.BodyParser;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.core.expr.portable.Value;

/**
 * Contains the logic for looking up the correct parser for a http response.
 */
public interface BodyParserRegistry {

    /**
     * Lookup the correct parser for the given http response context.
     *
     * @param context the http response context, may be null
     * @return the correct parser, or the default parser if none matches
     */
    BodyParser getParser(HttpResponseContext context);

    /**
     * Given the {@link BodyParser} that was used, the content type, and the current body,
     * is there a better suggested body parser to use?
     *
     * @param parsedBy    The {@link BodyParser} that was used to parse the response body.
     * @param contentType The type of content used to try and parse the response.
     * @param body        The response body to parse.
     * @return The name of the suggested runtime parse type, that of the default parser if there is no better one.
     */
    String suggestParseType(BodyParser parsedBy, String contentType, Value body);
}
