package com.torneno.connectedsystems.urn;

import com.torneno.record.replica.urn.RootSourceTableUrn;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class represents the root of all Connected System related {@link SourceTableUrn}s.
 * This class provides base implementations that add the Connected System Type to the SourceTableUrn format.
 */
public abstract class ConnectedSystemSourceTableUrn extends RootSourceTableUrn {
    /**
     * Segment names for this level, appended after the root's elements; list order is segment
     * order.
     */
    private static final List<String> elements = Arrays.asList(
            "sourceSystemType"
    );
    private final Map<String, String> values;

    public ConnectedSystemSourceTableUrn() {
        // The only value is fixed, so every subclass URN has "connected-systems" right after the
        // root part.
        values = ImmutableMap.of(elements.get(0), "connected-systems");
    }

    public abstract String getConnectedSystemType();

    @Override
    public List<String> getElements() {
        List<String> allElements = super.getElements();
        // Appends to the list returned by super, so that list must be mutable.
        allElements.addAll(elements);
        return allElements;
    }

    @Override
    public String getUrn() {
        // Produces the root URN followed by ":connected-systems".
        return String.join(":", super.getUrn(), elements.stream()
                .map(element -> values.get(element))
                .collect(Collectors.joining(":")));
    }

    @Override
    public String toString() {
        return getUrn();
    }
}
