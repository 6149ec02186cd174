package com.torneno.connectedsystems.http.converter.bodyparsing;

import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.BodyParser;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.core.expr.portable.Value;

import java.util.List;

/**
 * Implementation of {@link BodyParserRegistry}.
 */
public class BodyParserRegistryImpl implements BodyParserRegistry {

    private final BodyParser defaultParser;
    private final List<BodyParser> parsers;

    /**
     * @param defaultParser The default parser.
     * @param parsers       A list of all other available parsers.
     */
    public BodyParserRegistryImpl(BodyParser defaultParser,
                                     List<BodyParser> parsers) {
        this.defaultParser = defaultParser;
        this.parsers = parsers;
    }

    @Override
    public BodyParser getParser(HttpResponseContext context) {
        if (context == null) {
            return defaultParser;
        }

        // List order matters: the first parser whose shouldParse accepts the context wins, so more
        // specific parsers must come earlier in the list.
        return parsers
                .stream()
                // return the first parser that is the correct one.
                .filter(parser -> parser.shouldParse(context))
                .findFirst()
                // return the default parser if there is no "correct" parser found.
                .orElse(defaultParser);
    }

    @Override
    public String suggestParseType(
            BodyParser parsedBy, String contentType, Value body) {
        // This is needed so that we don't use the same parser to parse the body twice in a row.
        RuntimeBodyParseType previouslyParsedType = parsedBy.getRuntimeBodyParseType();

        // If every other parser declines, the default parser's type is suggested, which may be the
        // same type that was already used.
        BodyParser maybeBetterParser = parsers
                .stream()
                // Skip parsers of the same type as the previous one.
                .filter(parser -> !parser.getRuntimeBodyParseType().equals(previouslyParsedType))
                // Find the first parser that can parse the response.
                .filter(parser -> parser.canParse(previouslyParsedType, contentType, body))
                // return the first parser that is the correct one.
                .findFirst()
                // return the default parser if there is no "correct" parser found.
                .orElse(defaultParser);

        // Returns the enum constant name, e.g. "JSON_WITH_DOCS", not a mime-style value like those
        // in BodyParseType.
        return maybeBetterParser.getRuntimeBodyParseType().name();
    }
}
