/*
 * Mixin for ConfigurationDescriptor that writes types before state and ignores a DIFF_METADATA
 * property inside each PropertyState of the state map, both when writing and when reading.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization.jackson;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Map;

@JsonPropertyOrder({"types", "state"})
public class ConfigurationDescriptorMixin {

	private Map<String, LocalTypeDescriptor> types;

	@JsonIgnoreProperties({"DIFF_METADATA"})
	private Map<String, PropertyState> state;
}
