package com.torneno.connectedsystems.templateframework.registry.v2;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * TemplateId is a local identifier of dot-delimited segments, e.g. Example.Service, Example.Service.Color.
 * TemplateId carries with it a version number so that more than one version of a {@link TemplateId}
 * can be defined for the purpose of upgrading.
 */
public class TemplateId implements Comparable<TemplateId> {

    private static final TemplateIdParser templateIdParser = new TemplateIdParser();

    private final String commonName;
    private final int    version;

    private final List<String> segments;
    private static final List<Character> INVALID_CHARACTERS = Lists.charactersOf("\0/");

    /**
     * Package-private, so ids come from the builder or from parse, which validate the segments
     * first. The common name is computed once here from the segments.
     */
    TemplateId(final List<String> segments, final int version) {
        this.commonName = String.join(".", segments);
        this.version = version;
        this.segments = segments;
        // Runs only when assertions are enabled. The id is printed and parsed again, and a
        // TemplateIdParseException escapes if it would not round-trip.
        assert (checkIsParsable());
    }

    @Deprecated
    public List<String> getSegments() {
        return segments;
    }

    /**
     * @return the common name which is the segments joined together (as a single string)
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * @return the version of this template id
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns a "canonical" string representation of this template id.
     * @return a string in the format of &quot;commonName@version&quot;
     */
    public String getCanonicalString() {
        return String.format("%s@%d", commonName, version);
    }

    /**
     * Unique string identifier of this TemplateId, either the common name or the canonical string
     * representation if it is versioned.
     *
     * @see TemplateId#getCanonicalString() to always return the canonical string representation.
     * @see TemplateId#getCommonName() to always return just common name.
     * @return a string identifier of this TemplateId.
     */
    public String getStringId() {
        // Version 1 is the default for the builder and for an id without '@', so it is left out:
        // "Example.Service" at version 1, "Example.Service@3" at version 3.
        return this.version == 1 ? commonName : getCanonicalString();
    }

    /**
     * @return true if this is one of the plugin-based implementations.
     */
    @Deprecated
    public boolean isPlugin() {
        // Checks the joined name, so any raw first segment beginning with "plugin" matches. An
        // escaped first segment starts with '[' and never matches.
        return commonName.startsWith("plugin");
    }

    /**
     * @return the last segment on this template id, stripped of all parent segments.
     */
    @Deprecated
    public String getUnqualifiedNameSegment() {
        // Returns the segment as stored, so an escaped segment keeps its brackets and backslashes.
        // With no segments, get(-1) throws IndexOutOfBoundsException.
        return segments.get(segments.size() - 1);
    }

    /**
     * @return the unique string identifier of this TemplateId
     * @see TemplateId#getStringId()
     */
    @Override
    public String toString() {
        return getStringId();
    }

    /**
     * Two TemplateIds are equal iff they have the same common name and version.
     * @param o the other object to consider
     * @return true iff these objects are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        // Requires an exact class match, so an instance of a subclass is never equal to a plain
        // TemplateId.
        if (o == null || getClass() != o.getClass()) { return false; }
        final TemplateId that = (TemplateId)o;
        return version == that.version &&
                Objects.equals(commonName, that.commonName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commonName, version);
    }

    /**
     * This implementation ignores the version of the other {@link TemplateId}
     * @param other the other {@link TemplateId} to compare against
     * @return <code>true</code> if the TemplateIds have the same common name
     *         <code>false</code> otherwise
     */
    public boolean hasSameCommonName(final TemplateId other) {
        if (this == other) { return true; }
        if (other == null) { return false; }
        return Objects.equals(commonName, other.commonName);
    }

    public static TemplateIdBuilder builder() {
        return new TemplateIdBuilder();
    }

    public TemplateIdBuilder toBuilder() {
        return new TemplateIdBuilder(this);
    }

    @Override
    public int compareTo(final TemplateId o) {
        // Orders by common name, then numerically by version, so "Example@2" sorts before
        // "Example@10". A null argument throws NullPointerException.
        final int commonNameCompare = commonName.compareTo(o.commonName);
        if (commonNameCompare != 0) { return commonNameCompare; }
        return Integer.compare(getVersion(), o.version);
    }

    /**
     * String based constructor for {@link TemplateId}. Using a string means the segments must be escaped properly if the segments themselves contain
     * dots, '@', the escape character or square brackets. In general if you have the segments already it is advised that you
     * use {@link TemplateId#builder()} to build templateIds instead of using this method.
     *
     * @param stringId - a string representation of the TemplateId desired
     * @return - a TemplateId for the stringId provided
     */
    public static TemplateId parse(final String stringId) {
        return templateIdParser.parseAndValidate(stringId);
    }

    /**
     * Called only inside the constructor's assert, and it either returns true or throws. It uses
     * the internal parse so that no TemplateId is built, which would re-enter this check.
     */
    private boolean checkIsParsable() {
        TemplateIdParser.parseAndValidateInternal(toString());
        return true;
    }

    /**
     * Builder for {@link TemplateId}. Segments are verified to follow these rules:
     * <ol>
     * <li>No '\0' or '/' in any segment</li>
     * <li>Raw segments contain no '[', ']', '@', '.' or backslash</li>
     * <li>Escaped segments are enclosed in square brackets, with '[', ']' and backslash escaped by a backslash</li>
     * </ol>
     */
    public static final class TemplateIdBuilder {

        private int           version;
        private List<String>  segments;

        private static final String ESCAPE_CHAR = "\\";
        private static final String ESCAPE_FORMAT = "[%s]";

        private TemplateIdBuilder() {
            this.version = 1;
            this.segments = new ArrayList<>();
        }

        /**
         * Copies the segments so that adding to this builder leaves the source id's list
         * unchanged.
         */
        private TemplateIdBuilder(final TemplateId from) {
            this.version = from.getVersion();
            this.segments = new ArrayList<>(from.getSegments());
        }

        public TemplateId build() {
            final TemplateId templateId = new TemplateId(new ArrayList<>(segments), version);
            return templateId;
        }

        public TemplateIdBuilder withRawSegment(final String segment) {
            if (segment == null || segment.isEmpty()) {
                throw new IllegalArgumentException("Segment must be non-null and non-empty");
            }
            validateCharacters(segment);
            validateRawSegment(segment);
            this.segments.add(segment);
            return this;
        }

        /**
         * Empty input is allowed and becomes "[]". '.' and '@' stay unescaped inside the brackets,
         * so "a.b" becomes "[a.b]" and "x]" becomes "[x\]]".
         */
        public TemplateIdBuilder withEscapedSegment(final String segment) {
            if (segment == null) {
                throw new IllegalArgumentException("Segment must be non-null");
            }
            validateCharacters(segment);

            String escapedSegment = escapeCharacters(segment);
            String formattedString = String.format(ESCAPE_FORMAT, escapedSegment);
            this.segments.add(formattedString);
            return this;
        }

        /**
         * Any int is stored. A negative version prints with '-' and fails the constructor's parse
         * check when assertions are enabled.
         */
        public TemplateIdBuilder withVersion(final int version) {
            this.version = version;
            return this;
        }

        private static String escapeCharacters(final String unescapedString) {
            // Backslashes must be doubled first. Escaping brackets first would double the
            // backslashes just added, turning "a[" into "a\\[" instead of "a\[".
            String escapedBackslash = unescapedString.replace(ESCAPE_CHAR, "\\\\");
            String escapedRightBracket = escapedBackslash.replace("[", "\\[");
            return escapedRightBracket.replace("]", "\\]");
        }

        private void validateRawSegment(final String segment) {
            for (final Character rawRestrictedChar : TemplateIdParser.RAW_RESTRICTED_CHARACTERS) {
                if (segment.indexOf(rawRestrictedChar) >= 0) {
                    String exceptionMessage = String.format("Error at illegal Character [%c] in raw segment [%s]", rawRestrictedChar, segment);
                    throw new IllegalArgumentException(exceptionMessage);
                }
            }
        }

        static void validateCharacters(final String segment) {
            char[] charArray = segment.toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                Character c = charArray[i];
                validateCharacter(c, i, segment);
            }
        }

        static void validateCharacter(final Character c, int i, final String segment) {
            if (isInvalidChar(c)) {
                throwIllegalCharacterException(c, i, segment);
            }
        }

        private static void throwIllegalCharacterException(final Character illegalCharacter, final int index, final String segment) {
            String exceptionMessage = String.format("Error, illegal Character [%s] at index [%d] found in segment [%s]", illegalCharacter, index, segment);
            throw new IllegalArgumentException(exceptionMessage);
        }

        /**
         * Only '\0' and '/' are invalid here. The raw-segment restrictions are checked separately.
         */
        private static boolean isInvalidChar(final Character c) {
            for (final Character invalidChar : INVALID_CHARACTERS) {
                if (invalidChar.equals(c)) {
                    return true;
                }
            }
            return false;
        }

    }

}
