package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.exceptions.ConnectedSystemUpdateRequestValidationException;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public enum ConnectedSystemUpdateAPIValidationRules {

    /**
     * Accepts a positive integer without leading zeros: "5" and "120" pass, while "0", "01" and
     * "-1" fail. No upper bound is enforced.
     */
    MAX_CONN("maxConnections", Pattern.compile("^[1-9]\\d*$"),
            "Max Connection Pool Size must be an integer greater than 0"),
    /**
     * The (?i) flag makes the match case-insensitive, so "TRUE" and "False" are accepted.
     */
    STAGING("staging", Pattern.compile("^(?i)(true|false|1|0)$"),
            "Value must be one of the following: true, false, 0 or 1");

    private final String fieldName;
    private final Pattern pattern;
    private final String message;

    ConnectedSystemUpdateAPIValidationRules(String fieldName, Pattern pattern, String message) {
        this.fieldName = fieldName;
        this.pattern = pattern;
        this.message = message;
    }

    /**
     * Validation method to validate all field values provided in the update request. Verifies if empty values are
     * passed and calls specific validations
     *
     * @param fieldsToBeUpdated Map representing field values provided in the update request
     * @param connectedSystem   Connected system being updated
     * @throws ConnectedSystemUpdateRequestValidationException Throws exception if any field value fails validation
     */
    public static void validate(final Map<String, Object> fieldsToBeUpdated,
                                final ConnectedSystem connectedSystem) throws ConnectedSystemUpdateRequestValidationException {
        // Validation stops at the first failing entry, so which error is reported depends on the
        // map's iteration order.
        final Set<Map.Entry<String, Object>> entries = fieldsToBeUpdated.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            // Only a zero-length string counts as empty; a whitespace-only value such as "  "
            // passes this check.
            if (!StringUtils.hasLength(getStringValue(entry))) {
                throw new ConnectedSystemUpdateRequestValidationException(connectedSystem, APIResponseMessage.INVALID_VALUE_EMPTY,
                        connectedSystem.getUuid(), entry.getKey(), "An value must be provided");
            }
            //Fields without a matching rule skip the pattern validation
            Optional<ConnectedSystemUpdateAPIValidationRules> rulesOptional = getRuleByFieldName(entry.getKey());
            // matches() must cover the whole string, so "5 " fails MAX_CONN.
            boolean isValidationPass = rulesOptional.map(rules -> rules.pattern.matcher(getStringValue(entry)).matches())
                    .orElse(true);
            if (!isValidationPass) {
                throw new ConnectedSystemUpdateRequestValidationException(connectedSystem, APIResponseMessage.INVALID_VALUE,
                        connectedSystem.getUuid(), entry.getKey(), rulesOptional.map(rule -> rule.message).orElse(""));
            }
        }
    }

    /**
     * Utility to extract the value of the key-value pair. Formats the value without fraction digits if the value
     * object is a whole-valued Double
     *
     * @param entry key-value pair of fieldsToBeUpdated
     * @return String representation of entry value
     */
    private static String getStringValue(final Map.Entry<String, Object> entry) {
        final Object value = entry.getValue();
        // JSON numbers may arrive as Double, and the pattern needs integer text. Only whole values
        // are formatted without fraction digits: 5.0 gives "5", while 0.6 stays "0.6", which
        // fails MAX_CONN.
        if (value instanceof Double && ((Double) value) % 1 == 0) {
            final NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(0);
            // Without this, 10000.0 would format as "10,000" and fail the digit-only pattern.
            formatter.setGroupingUsed(false);
            return formatter.format(value);
        } else {
            return value == null ? null : value.toString();
        }
    }

    /**
     * Looks up rules based on the field name, this is done to find validations if present
     *
     * @param fieldName The field name to validate by
     * @return Optional possibly containing the validation rules corresponding to the field name
     */
    public static Optional<ConnectedSystemUpdateAPIValidationRules> getRuleByFieldName(String fieldName) {
        // Field names match case-insensitively, so "MAXCONNECTIONS" finds MAX_CONN; the first
        // match in declaration order wins.
        return Arrays.stream(values()).filter(rule -> rule.fieldName.equalsIgnoreCase(fieldName)).findFirst();
    }
}
