/*
 * Mixin that renames PropertyState's type, errors and value to #t, #e and #v and writes them in
 * that order, the keys PropertyStateDeserializer reads back; the type itself is written by the
 * TypeReference-to-string serializer in ConnectedSystemsSerializationModule.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization.jackson;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"#t","#e", "#v"})
public abstract class PropertyStateMixin {

	@JsonProperty("#t")
	public abstract TypeReference getType();

	@JsonProperty("#e")
	public abstract List<String> getErrors();

	@JsonProperty("#v")
	public abstract Object getValue();
}
