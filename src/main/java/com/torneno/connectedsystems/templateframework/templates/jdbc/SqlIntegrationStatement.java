package com.torneno.connectedsystems.templateframework.templates.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Container class for an individual SQL statement.
 *
 * Parse the user's SQL statement containing Talsatra
 * design time placeholders into a query ready SQL statement.
 * Placeholders inside single or double quotes are left as they are.
 *
 * For example:
 *
 * SELECT * FROM t WHERE foo = {key1} AND bar = 'foo-{key2}'
 *
 * becomes
 *
 * SELECT * FROM t WHERE foo = ? AND bar = 'foo-{key2}'
 *
 * Valid placeholders are placed in uniquePlaceholders and
 *  invalid placeholders are placed in invalidPlaceholders
 *
 */
public final class SqlIntegrationStatement {

    private static final String EMPTY_STRING = "";

    /**
     * Keys must start with an ASCII letter, followed by letters, digits, underscores or hyphens.
     * For example, "key-1" and "a_b" match, but "1key" and "my key" do not.
     */
    private static final Pattern VALID_KEY_PATTERN = Pattern.compile("^[a-zA-Z][\\w-]*$");

    // The state which the parser is currently in
    private enum ParseState {
        WITHIN_PARAM,
        WITHIN_SINGLE_QUOTE,
        WITHIN_DOUBLE_QUOTE,
        SCANNING
    }

    private final String jdbcReadyStatement;
    private final List<String> allPlaceholders;
    private final Set<String> uniquePlaceholders;
    private final Set<String> invalidPlaceholders;
    private final boolean hasInvalidCharacters;

    /**
     * Private constructor
     *
     * @param jdbcReadyStatement - The SQL statement with all parameters replaced with '?'
     * @param allPlaceholders - a list of all Talsatra design time parameter placeholders
     * @param uniquePlaceholders - a set of all the valid unique placeholders
     * @param invalidPlaceholders - a set of the invalid unique placeholders
     * @param hasInvalidCharacters - indicates if the SQL statement contains a '?' outside of quotes
     */
    private SqlIntegrationStatement(
        String jdbcReadyStatement,
        List<String> allPlaceholders,
        Set<String> uniquePlaceholders,
        Set<String> invalidPlaceholders,
        boolean hasInvalidCharacters) {
        this.jdbcReadyStatement = jdbcReadyStatement;
        this.allPlaceholders = allPlaceholders;
        this.uniquePlaceholders = uniquePlaceholders;
        this.invalidPlaceholders = invalidPlaceholders;
        this.hasInvalidCharacters = hasInvalidCharacters;
    }

    /**
     * The SQL statement with all parameters replaced with '?'
     * @return the SQL statement ready for JDBC usage
     */
    public String getJdbcReadyStatement() {
        return jdbcReadyStatement;
    }

    /**
     * An ordered list of all design time parameter placeholders
     * can contain duplicates
     */
    public List<String> getAllPlaceholders() {
        return allPlaceholders;
    }

    /**
     * The valid design time parameter placeholders from
     * {@link #getAllPlaceholders()}, without duplicates
     */
    public Set<String> getUniquePlaceholders() {
        return uniquePlaceholders;
    }

    /**
     * A set of any invalid design time parameter placeholders
     * returns empty set if none
     */
    public Set<String> getInvalidPlaceholders() {
        return invalidPlaceholders;
    }

    /**
     * If the statement contains a '?' outside of quotes
     * @return true if the statement contains invalid characters
     */
    public boolean hasInvalidCharacters() {
        return hasInvalidCharacters;
    }

    /**
     * Uses an empty mapping, so no value is an array and every placeholder becomes a single '?'.
     */
    public static SqlIntegrationStatement from(String userProvidedSql) {
        return from(userProvidedSql,  Map.of());
    }

    /**
     *
     * @param userProvidedSql - the user provided sql statement
     * @param parameterMapping - the parameter values, used to expand array parameters
     * @return the parsed SqlIntegrationStatement
     */
    public static SqlIntegrationStatement from(String userProvidedSql, Map <String,Object> parameterMapping) {

        // A null statement yields an empty statement with no placeholders and no invalid
        // characters.
        if (userProvidedSql == null) {
            return new SqlIntegrationStatement(
                    EMPTY_STRING, Collections.emptyList(), Collections.emptySet(), Collections.emptySet(),false);
        }

        // Indicates if we have encountered invalid characters
        boolean encounteredInvalidCharacter = false;

        // names of all placeholders, in order of appearance
        List<String> parameterNames = new ArrayList<>();

        StringBuilder paramReplacedStatement = new StringBuilder();
        StringBuilder currentParamName = new StringBuilder();

        // used to know which characters to append if any
        ParseState state = ParseState.SCANNING;

        // loop through the characters
        for (char currentChar : userProvidedSql.toCharArray()) {

            // While scanning, only '{', '?' and the two quote characters are special. A '?' here
            // sets the flag and is not copied to the output. Inside quotes, braces are copied
            // unchanged. Inside a placeholder, every character up to the next '}' joins the name,
            // including '{', '?' and quotes.
            if (currentChar == '{' && state == ParseState.SCANNING) {
                // we have found the start of a parameter
                state = ParseState.WITHIN_PARAM;
                // reset
                currentParamName = new StringBuilder();
            } else if (currentChar == '}' && state == ParseState.WITHIN_PARAM) {
                // we have found the end of a parameter
                state = ParseState.SCANNING;
                // replace the Talsatra placeholder with JDBC one
                paramReplacedStatement.append(getPlaceholdersForParameter(currentParamName.toString(), parameterMapping));
                // Invalid names are recorded too and are still replaced by markers; they are
                // sorted out after the loop. This list keeps duplicates in the same order as the
                // marker groups in the output.
                parameterNames.add(currentParamName.toString());
            } else if (currentChar == '?' && state == ParseState.SCANNING) {
                // found an invalid character
                encounteredInvalidCharacter = true;
            } else if (state == ParseState.WITHIN_PARAM){
                // we are building an Talsatra placeholder name
                currentParamName.append(currentChar);
            } else if (currentChar == '"') {
                // we have encountered the beginning or end of a double quote
                if (state == ParseState.SCANNING) {
                    // A single quote inside double quotes, or a double quote inside single quotes,
                    // is copied without changing state.
                    state = ParseState.WITHIN_DOUBLE_QUOTE;
                } else if(state == ParseState.WITHIN_DOUBLE_QUOTE) {
                    state = ParseState.SCANNING;
                }
                paramReplacedStatement.append(currentChar);
            } else if (currentChar == '\'') {
                // we have encountered the beginning or end of a single quote
                if (state == ParseState.SCANNING) {
                    state = ParseState.WITHIN_SINGLE_QUOTE;
                } else if(state == ParseState.WITHIN_SINGLE_QUOTE) {
                    state = ParseState.SCANNING;
                }
                paramReplacedStatement.append(currentChar);
            } else {
                // copy the character as is
                paramReplacedStatement.append(currentChar);
            }
        }

        // If the input ends inside a placeholder, the text after the '{' is neither copied nor
        // recorded. LinkedHashSet keeps first-appearance order and collapses duplicates. Each
        // recorded name lands in exactly one of the two sets.
        final Set<String> validPlaceholders = parameterNames.stream()
                    .filter(placeholder -> VALID_KEY_PATTERN.matcher(placeholder).matches())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        final Set<String> invalidPlaceholders = parameterNames.stream()
                    .filter(placeholder -> !VALID_KEY_PATTERN.matcher(placeholder).matches())
                    .collect(Collectors.toCollection(LinkedHashSet::new));

        return new SqlIntegrationStatement(
                paramReplacedStatement.toString(),
                parameterNames,
                validPlaceholders,
                invalidPlaceholders,
                encounteredInvalidCharacter);
    }

    /**
     * The lookup uses the raw name, valid or not. An array value expands to one marker per
     * element, so three elements give "?,?,?". A missing name or a non-array value gives a single
     * '?'.
     */
    private static String getPlaceholdersForParameter(String parameterName, Map<String, Object> parameterMapping) {
        Object parameterObject = parameterMapping.get(parameterName);

        // If we have an array, return ?,? for the number of elements, else return an ?
        if (parameterObject != null && parameterObject.getClass().isArray()) {
            final Object[] parameterObjectArray = (Object[]) parameterObject;
            return String.join(",", Collections.nCopies(parameterObjectArray.length, "?"));
        }
        return "?";
    }
}
