/*
 * Turns a template id string such as Example.Service or [a.b].Color@2 into its segment list and
 * version. parseAndValidateInternal walks a TemplateIdReader one character at a time. It first
 * rejects '\0' and '/' anywhere, then hands the character to the handler for the current State.
 * Each handler appends to a shared StringBuffer, moves finished segments into the segments list
 * and returns the next state. Some handlers consume further characters themselves through next or
 * peek on the same reader. The string is accepted only if the loop ends in SUCCESS, and the
 * version is 1 when no '@' appears.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TemplateIdParser is a state machine that parses a TemplateId string and builds a TemplateId accordingly.
 *
 * The parser reads the id string character by character. It builds up the string's segments,
 * which are either raw or enclosed in square brackets, and if a version marker ('@') is present,
 * parses the version.
 */
public class TemplateIdParser {

    /**
     * START_SEGMENT is the initial state and the state after each '.'. SUCCESS is only returned
     * once the last character has been consumed, and any other state at the end of input fails the
     * parse.
     */
    private enum State {
        RAW_SEGMENT,
        ESCAPED_SEGMENT,
        START_SEGMENT,
        VERSION,
        SUCCESS
    }

    /**
     * These characters are barred outside brackets. TemplateIdBuilder.validateRawSegment checks
     * raw segments against this same set, so the builder and the parser accept the same raw names.
     */
    static final Set<Character> RAW_RESTRICTED_CHARACTERS = ImmutableSet.of('[', ']', '@', '.', '\\');
    private static final Set<Character> ESCAPED_RESTRICTED_CHARACTERS = new HashSet<>(Arrays.asList('[', ']'));

    private static final char ESCAPE_CHARACTER = '\\';
    private static final char ESC_SEG_START = '[';
    private static final char ESC_SEG_END = ']';
    private static final Set<Character> ESCAPABLE_CHARACTERS = new HashSet<>(Arrays.asList('[', ']', '\\'));
    private static final char VERSION_SEPARATOR = '@';
    private static final char SEGMENT_SEPARATOR = '.';

    /**
     * Consumes only the first character of a segment. A '@', '.', ']' or backslash here, as in
     * "A..B" or ".A", fails the parse.
     */
    private static State parseStartSegment(final TemplateIdReader templateIdReader, char currentChar, final StringBuffer currentSegment) {
        // A segment starts either an escaped segment or a raw segment
        if (currentChar == ESC_SEG_START) {
            // Open Brackets
            currentSegment.append(currentChar);
            return State.ESCAPED_SEGMENT;
        } else if (!RAW_RESTRICTED_CHARACTERS.contains(currentChar)) {
            currentSegment.append(currentChar);
            return State.RAW_SEGMENT;
        }
        throw new TemplateIdParseException(templateIdReader, "Invalid transition from Segment State");
    }

    private static State parseRawSegment(final TemplateIdReader templateIdReader, char currentChar, final StringBuffer currentSegment,
                                         final List<String> segments) {
        if (currentChar == SEGMENT_SEPARATOR) {
            // A separator must be followed by another segment
            if (templateIdReader.hasNext() && templateIdReader.peek() != VERSION_SEPARATOR) {
                addToSegmentsAndClearBuffer(currentSegment, segments);
                return State.START_SEGMENT;
            } else {
                // no trailing '.'
                throw new TemplateIdParseException(templateIdReader, "Trailing '.' are not allowed in the name");
            }
        } else if (currentChar == VERSION_SEPARATOR) {
            // Parse the version
            addToSegmentsAndClearBuffer(currentSegment, segments);
            return State.VERSION;
        } else if (RAW_RESTRICTED_CHARACTERS.contains(currentChar)) {
            throw new TemplateIdParseException(templateIdReader, "Restricted character for Raw Segment");
        } else if (!templateIdReader.hasNext()) {
            currentSegment.append(currentChar);
            addToSegmentsAndClearBuffer(currentSegment, segments);
            return State.SUCCESS;
        } else {
            currentSegment.append(currentChar);
            return State.RAW_SEGMENT;
        }
    }

    private static State parseEscapeSegment(final TemplateIdReader templateIdReader, char currentChar, final StringBuffer currentSegment,
                                            final List<String> segments) {
        // A backslash consumes the following character itself, which must be '[', ']' or a
        // backslash. Both characters stay in the segment, so "[x\]y]" is stored as the segment
        // "[x\]y]" with brackets and backslash intact.
        if (currentChar == ESCAPE_CHARACTER) {
            if (!templateIdReader.hasNext()) { 
                throw new TemplateIdParseException(templateIdReader, "No character to escape");
            }
            // Next, must be an escapable 
            currentSegment.append(currentChar);
            char escapedChar = templateIdReader.next();
            if (!ESCAPABLE_CHARACTERS.contains(escapedChar)) {
                throw new TemplateIdParseException(templateIdReader, "Character cannot be escaped");
            }
            currentSegment.append(escapedChar);
        } else if (currentChar == ESC_SEG_END) {
            // End of the escaped segment
            currentSegment.append(currentChar);
            // The closing bracket stays in the stored segment. The character after it is consumed
            // here rather than in the main loop, so only '.', '@' or the end of input may follow a
            // bracketed segment.
            addToSegmentsAndClearBuffer(currentSegment, segments);
            if (templateIdReader.hasNext()) {
                char nextChar = templateIdReader.next();
                if (nextChar == SEGMENT_SEPARATOR) {
                    // A trailing '.' after a bracket, as in "[a].", leaves the loop in
                    // START_SEGMENT, and the input is rejected after the loop.
                    return State.START_SEGMENT;
                } else if (nextChar == VERSION_SEPARATOR) {
                    return State.VERSION;
                } else {
                    throw new TemplateIdParseException(templateIdReader, "Invalid transition after escaped segment");
                }
            } else {
                return State.SUCCESS;
            }
        } else {
            // Only an unescaped '[' can fail here, since ']' and the backslash are handled by the
            // branches above.
            if (ESCAPED_RESTRICTED_CHARACTERS.contains(currentChar)) {
                throw new TemplateIdParseException(templateIdReader, "Character is invalid in an escaped segment");
            }
            currentSegment.append(currentChar);
        }
        return State.ESCAPED_SEGMENT;
    }

    private static State parseVersion(final TemplateIdReader templateIdReader, char currentChar) {
        // The whole version is checked in one call by draining the reader. Only digits are
        // accepted here; the conversion to a number happens after the main loop.
        if (!Character.isDigit(currentChar)) {
            throw new TemplateIdParseException(templateIdReader, "Version must be an integer");
        }
        while (templateIdReader.hasNext()) {
            currentChar = templateIdReader.next();
            if (!Character.isDigit(currentChar)) {
                throw new TemplateIdParseException(templateIdReader, "Version must be an integer");
            }
        }
        return State.SUCCESS;
    }

    private static void addToSegmentsAndClearBuffer(final StringBuffer currentSegment, final List<String> segments) {
        segments.add(currentSegment.toString());
        currentSegment.setLength(0);
    }

    public TemplateId parseAndValidate(final String templateIdString) {
        ParseResult result = parseAndValidateInternal(templateIdString);
        // Building the TemplateId runs its constructor, which re-parses the id's string form when
        // assertions are enabled.
        return new TemplateId(result.segments, result.version);    
    }
    
    static ParseResult parseAndValidateInternal(final String templateIdString) {
        // Each character will add to the current segment
        TemplateIdReader templateIdReader = new TemplateIdReader(templateIdString);
        State state = State.START_SEGMENT;
        // Stays -1 unless the VERSION state is entered, which leaves the default version of 1.
        int versionSeparatorIndex = -1;
        final List<String> segments = new ArrayList<>();
        final StringBuffer currentSegment = new StringBuffer();
        while (templateIdReader.hasNext()) {
            char currentChar = templateIdReader.next();
            // For any character, we have to run a generic character check
            try {
                // The builder's IllegalArgumentException is rewrapped so that this failure, like
                // the state checks, is reported as a TemplateIdParseException carrying the reader
                // position and the input string.
                TemplateId.TemplateIdBuilder.validateCharacter(currentChar, templateIdReader.getIndex(), currentSegment.toString());
            } catch (IllegalArgumentException ex) {
                throw new TemplateIdParseException(templateIdReader, ex.getMessage());
            }
            if (state == State.RAW_SEGMENT) {
                state = parseRawSegment(templateIdReader, currentChar, currentSegment, segments);
            } else if (state == State.START_SEGMENT) {
                state = parseStartSegment(templateIdReader, currentChar, currentSegment);
                // parseStartSegment does not look ahead, so a one-character segment that ends the
                // input, as in "A.B", must be stored here. Otherwise the loop would end in
                // RAW_SEGMENT and fail.
                if (state == State.RAW_SEGMENT && !templateIdReader.hasNext()) {
                    // A one-character raw segment at the end of the input is complete
                    addToSegmentsAndClearBuffer(currentSegment, segments);
                    state = State.SUCCESS;
                }
            } else if (state == State.ESCAPED_SEGMENT) {
                state = parseEscapeSegment(templateIdReader, currentChar, currentSegment, segments);
            } else if (state == State.VERSION) {
                // getIndex points **past** the current character, the first one after '@'
                // E.g. "A.B@3" when reading '3' templateIdReader.getIndex() will return 5
                // So we have to subtract 2 to get the index of '@'
                versionSeparatorIndex = templateIdReader.getIndex() - 2;
                state = parseVersion(templateIdReader, currentChar);
            }
        }
        // Rejects input that stops before a complete id, such as the empty string, "[abc" or "A@",
        // none of which reach SUCCESS.
        if (state != State.SUCCESS) {
            throw new TemplateIdParseException(templateIdReader, "Invalid, in state: " + state);
        }
        final int version;
        // We found a version
        if (versionSeparatorIndex > 0) {
            // Everything after '@' is parsed as the number. For "A.B@3" the separator index is 3
            // and "3" is parsed, while "A@007" gives 7. A digit run too long for an int makes
            // Integer.parseInt throw NumberFormatException.
            version = Integer.parseInt(templateIdReader.getString().substring(versionSeparatorIndex +1));
        } else {
            version = 1;
        }
        ParseResult result = new ParseResult();
        result.segments = segments;
        result.version = version;
        return result;
    }
    
    /**
     * Plain holder for the two results. parseAndValidate turns it into a TemplateId, while
     * TemplateId's own parsability check discards it.
     */
    private static class ParseResult {
        List<String> segments;
        int version;
    }
}
