package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *
 * A container class for all the {@link SqlIntegrationStatement}s that a user has defined.
 *
 */
public final class SqlIntegrationStatements {

    private boolean hasInvalidCharacters = false;

    /**
     * Unions across statements in first-appearance order, so a name used in several statements
     * appears only once.
     */
    private final Set<String> allValidPlaceholders = new LinkedHashSet<>();
    private final Set<String> allInvalidPlaceholders = new LinkedHashSet<>();

    private final List<SqlIntegrationStatement> integrationStatements;

    /**
     * Package private constructor
     * @param integrationStatements the individual SQL integration statements
     */
    SqlIntegrationStatements(List<SqlIntegrationStatement> integrationStatements) {
        this.integrationStatements = integrationStatements;
        for (SqlIntegrationStatement integrationStatement : integrationStatements) {
            this.allValidPlaceholders.addAll(integrationStatement.getUniquePlaceholders());
            this.allInvalidPlaceholders.addAll(integrationStatement.getInvalidPlaceholders());
            // Becomes true if any statement has a '?' outside quotes, and stays true.
            this.hasInvalidCharacters = this.hasInvalidCharacters || integrationStatement.hasInvalidCharacters();
        }
    }

    /**
     * All the unique valid placeholders used across all the integration statements
     * @return the set of unique valid placeholders
     */
    public Set<String> getAllValidPlaceholders() {
        return allValidPlaceholders;
    }

    /**
     * All the unique invalid placeholders used across all the integration statements
     * @return the set of unique invalid placeholders
     */
    public Set<String> getAllInvalidPlaceholders() {
        return allInvalidPlaceholders;
    }

    /**
     * A list of individual {@link SqlIntegrationStatement}
     * @return a list of SQL integration statement
     */
    public List<SqlIntegrationStatement> getIntegrationStatements() {
        return integrationStatements;
    }

    /**
     * Indicates whether or not any of the SQL integration statements contain a '?'
     * outside of quotes
     * @return if any SQL statements contain invalid characters
     */
    public boolean hasInvalidCharacters() {
        return hasInvalidCharacters;
    }

    /**
     * Finds any validation errors with the {@link SqlIntegrationStatements} and returns them in the property paths that
     * need to be added.
     * @param localizer a localizer that is used to get localized validation error messages
     * @return a map of all the validation errors that need to be added to a configuration
     */
    public Map<PropertyPath, List<String>> computeValidationErrors(JdbcLocalizer localizer) {
        // Errors are checked per statement, so one statement's problems never show on another
        // statement's path.
        Map<PropertyPath, List<String>> validationErrorsToAdd = new HashMap<>();
        for (int i = 0; i < integrationStatements.size(); i++) {
            final SqlIntegrationStatement integrationStatement = integrationStatements.get(i);
            List<String> validationErrors = new ArrayList<>();
            if (!integrationStatement.getInvalidPlaceholders().isEmpty()) {
                validationErrors.add(localizer.getValidationErrorWithSuffix("sqlStatementKey", "invalidPlaceholder"));
            }

            if (integrationStatement.hasInvalidCharacters()) {
                validationErrors.add(localizer.getValidationErrorWithSuffix("sqlStatementKey", "invalidCharacter"));
            }
            // Every statement index gets an entry, even when it has no errors, in which case the
            // list is empty. Each list holds at most two messages. The index is the statement's
            // position in the sqlStatementKey list.
            validationErrorsToAdd.put(new PropertyPath("sqlStatementKey", i), validationErrors);
        }
        return validationErrorsToAdd;
    }
    
    public static SqlIntegrationStatements from(SimpleConfiguration configuration) {
        // Uses an empty mapping, so no placeholder is expanded beyond a single '?'.
        return from(configuration, Map.of());
    }

    public static SqlIntegrationStatements from(SimpleConfiguration configuration, Map <String,Object> parameterMapping) {
        // Get all the property states of the "sqlStatementKey" property
        List<PropertyState> sqlStatementsPropStates = configuration.getValue("sqlStatementKey");

        // A missing property gives an empty container: no statements, no placeholders, no invalid
        // characters, and an empty error map.
        if (sqlStatementsPropStates == null) {
            return new SqlIntegrationStatements(Collections.emptyList());
        }

        // Convert each property state into a SQL statement
        List<SqlIntegrationStatement> integrationStatements = sqlStatementsPropStates.stream()
                .map(sqlStatementPropState -> SqlIntegrationStatement.from((String) sqlStatementPropState.getValue(), parameterMapping))
                .collect(Collectors.toList());

        // Statements keep the order of the property states, which the indices in
        // computeValidationErrors rely on. Each value is cast to String, and a null value becomes
        // an empty statement.
        return new SqlIntegrationStatements(integrationStatements);
    }
}
