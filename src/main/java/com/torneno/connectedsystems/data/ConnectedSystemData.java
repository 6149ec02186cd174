/*
 * Holds one Connected System's identifiers, display name, logo id and its shared configuration
 * parameters as a dictionary value. The configuration descriptor is not a field of its own: it
 * lives inside the shared parameters under a fixed key. Its getter reads that entry, and its
 * setter writes the entry and then replaces the whole shared parameters value. Shared parameters
 * set later through setSharedConfigParameters therefore decide what the descriptor getter returns.
 */
package com.torneno.connectedsystems.data;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/**
 * Represents Connected System information.
 */
public class ConnectedSystemData implements Serializable {

    /**
     * Key of the descriptor entry inside the shared parameters dictionary, used by both the
     * descriptor getter and setter.
     */
    private static final String CONFIGURATION_DESCRIPTOR_KEY = "configurationDescriptor";

    // The template identifier of this Connected System.
    private String connectedSystemTemplateId;

    // The id of the logo of this Connected System.
    private Long logoId;

    // The display name of the Connected System.
    private String displayName;

    // The configuration of the Shared Parameters defined on this Connected System.
    private Value<Dictionary> sharedConfigParameters;

    // The Unique identifier of this Connected System.
    private String uuid;

    // ID of this Connected System.
    private Long id;

    public ConnectedSystemData(Value<Dictionary> sharedConfigParameters, Long id, String uuid, String connectedSystemTemplateId,
            Long logoId, String displayName) {
        this.sharedConfigParameters = sharedConfigParameters;
        this.id = id;
        this.uuid = uuid;
        this.connectedSystemTemplateId = connectedSystemTemplateId;
        this.logoId = logoId;
        this.displayName = displayName;
    }

    public ConnectedSystemData() {
        // Defaults are an empty dictionary, zero for both numeric ids and empty strings for uuid,
        // template id and display name.
        this(Dictionary.empty(), 0L, "", "", 0L, "");
    }

    // Getters and Setters -------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public Value<Dictionary> getConfigurationDescriptor() {
        // Falls back to an empty dictionary when the shared parameters hold no dictionary or the
        // descriptor entry is absent, so callers get a value rather than null in those cases.
        Dictionary sharedConfigParametersDictionary = (Dictionary)sharedConfigParameters.getValue();
        if (sharedConfigParametersDictionary == null || sharedConfigParametersDictionary.get(CONFIGURATION_DESCRIPTOR_KEY) == null) {
            return Dictionary.empty();
        }
        return (Value<Dictionary>) sharedConfigParametersDictionary.get(CONFIGURATION_DESCRIPTOR_KEY);
    }

    public void setConfigurationDescriptor(Value<Dictionary> configurationDescriptor) {
        // Unlike the getter, this needs sharedConfigParameters to hold a non-null dictionary,
        // because set is called on it directly.
        Dictionary sharedConfigParametersDictionary = (Dictionary) sharedConfigParameters.getValue();
        sharedConfigParametersDictionary = sharedConfigParametersDictionary.set(CONFIGURATION_DESCRIPTOR_KEY, configurationDescriptor);
        // The dictionary returned by set is wrapped in a new value and replaces the field, so
        // earlier references from getSharedConfigParameters keep the old value.
        sharedConfigParameters = Type.DICTIONARY.valueOf(sharedConfigParametersDictionary);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getLogoId() {
        return logoId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns this for chaining, while setId returns nothing.
     */
    public ConnectedSystemData setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getConnectedSystemTemplateId() {
        return connectedSystemTemplateId;
    }

    public ConnectedSystemData setConnectedSystemTemplateId(String connectedSystemTemplateId) {
        this.connectedSystemTemplateId = connectedSystemTemplateId;
        return  this;
    }

    public Value<Dictionary> getSharedConfigParameters() {
        return sharedConfigParameters;
    }

    public void setSharedConfigParameters(Value<Dictionary> sharedConfigParameters) {
        this.sharedConfigParameters = sharedConfigParameters;
    }
}
