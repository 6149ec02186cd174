/*
 * Holds the controlling field names and two flags for a filtered lookup. The getter and setter
 * copy the array, so neither the caller nor this object can change the other's copy; null passes
 * through as null.
 */
package com.torneno.connectedsystems.salesforce.client.entities;

public class FilteredLookupInfo {
    private String[] controllingFields;
    private boolean dependent;
    private boolean optionalFilter;

    public String[] getControllingFields() {
        return controllingFields != null ? controllingFields.clone() : null;
    }

    public void setControllingFields(String[] controllingFields) {
        // A shallow clone is enough here because the elements are immutable Strings.
        this.controllingFields = controllingFields != null ? controllingFields.clone() : null;
    }

    public boolean isDependent() {
        return dependent;
    }

    public void setDependent(boolean dependent) {
        this.dependent = dependent;
    }

    public boolean isOptionalFilter() {
        return optionalFilter;
    }

    public void setOptionalFilter(boolean optionalFilter) {
        this.optionalFilter = optionalFilter;
    }
}
