/*
 * Builds a Salesforce source-table URN by adding the connected system type, connected system uuid
 * and table name to the parent URN, joined with colons. The values sit in a map keyed by element
 * name, and the getters and getUrn read them by position in the elements list. For type
 * "salesforce" and table "Account", the URN ends in "salesforce:", then the uuid, then ":Account".
 */
package com.torneno.connectedsystems.urn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class represents a urn for the Salesforce Connected System.
 * Implementation of a ConnectedSystemSourceTableUrn to represent a connected system urn for Salesforce
 */
public final class SalesforceSourceTableUrn extends ConnectedSystemSourceTableUrn {
    public static final String SALESFORCE_TYPE = "salesforce";
    private static final List<String> elements = Arrays.asList(
            "connectedSystemType", // salesforce
            "connectedSystemUuid", // b3f0e59b-7402-4ecc-992d-5995aba66633
            "tableName" // Account
    );
    private Map<String, String> values;

    public SalesforceSourceTableUrn(String type, String connectedSystemUuid, String tableName) {
        values = new HashMap<>();
        values.put(elements.get(0), type);
        values.put(elements.get(1), connectedSystemUuid);
        values.put(elements.get(2), tableName);
    }

    /**
     * This constructor leaves values null, so setElementValues has to be called before any getter
     * or getUrn, or they throw a NullPointerException.
     */
    public SalesforceSourceTableUrn() {
    }

    @Override
    public String getConnectedSystemType() {
        return values.get(elements.get(0));
    }

    /**
     * Returns the connected system uuid element.
     */
    public String getSourceSystemKey() {
        return values.get(elements.get(1));
    }

    public String getTableName() {
        return values.get(elements.get(2));
    }

    @Override
    public List<String> getElements() {
        // Element names come parent first and then these three, the same order in which getUrn
        // joins their values.
        List<String> allElements = super.getElements();
        allElements.addAll(elements);
        return allElements;
    }

    /**
     * The map is stored as given, not copied. It should hold the keys connectedSystemType,
     * connectedSystemUuid and tableName; a missing key gives null from the getters and the text
     * "null" in the URN.
     */
    public void setElementValues(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String getUrn() {
        return String.join(":", super.getUrn(), elements.stream()
                .map(element -> values.get(element))
                .collect(Collectors.joining(":")));
    }
}
