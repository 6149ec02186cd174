/*
 * Bundles the custom Jackson bindings for connected-system configuration into one module: value
 * serializers, mixins that rename and order PropertyState and ConfigurationDescriptor fields, a
 * PropertyState deserializer passed in by the caller, and converters that carry PropertyDescriptor
 * and TypeReference to and from plain maps and strings. These bindings take effect only on a
 * mapper the module is registered on, as JacksonSerializer does.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.serialization.jackson.TalsatraValueSerializer;
import com.torneno.connectedsystems.templateframework.transformations.serialization.jackson.ConfigurationDescriptorMixin;
import com.torneno.connectedsystems.templateframework.transformations.serialization.jackson.MapToPropertyDescriptorConverter;
import com.torneno.connectedsystems.templateframework.transformations.serialization.jackson.PropertyDescriptorToMapConverter;
import com.torneno.connectedsystems.templateframework.transformations.serialization.jackson.PropertyStateDeserializer;
import com.torneno.connectedsystems.templateframework.transformations.serialization.jackson.PropertyStateMixin;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.fasterxml.jackson.databind.deser.std.StdDelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdDelegatingSerializer;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectedSystemsSerializationModule extends SimpleModule {

	public ConnectedSystemsSerializationModule(PropertyStateDeserializer propertyStateDeserializer) {
		addSerializer(Value.class, new TalsatraValueSerializer());
		// Variant gets the same serializer as Value; addSerializer's generic signature requires
		// Variant to be a Value subtype for this to be accepted.
		addSerializer(Variant.class, new TalsatraValueSerializer());
		setMixInAnnotation(PropertyState.class, PropertyStateMixin.class);
		setMixInAnnotation(ConfigurationDescriptor.class, ConfigurationDescriptorMixin.class);
		// The deserializer comes from the caller because it needs a SystemTypeMarshaller; the
		// mixin above still decides how PropertyState is written, while this replaces how it is
		// read.
		addDeserializer(PropertyState.class, propertyStateDeserializer);
		// A TypeReference is written as its toString text, and PropertyStateDeserializer reads it
		// back with TypeReference.parse, so the two must stay inverse.
		addSerializer(TypeReference.class, new StdDelegatingSerializer(
			new StdConverter<TypeReference, String>() {
				@Override
				public String convert(TypeReference value) {
					return value.toString();
				}
			}));
		// PropertyDescriptor is written as its internal data map and read back through
		// MapToPropertyDescriptorConverter, which rebuilds it from the map's type entry.
		addSerializer(PropertyDescriptor.class, new StdDelegatingSerializer(
			new PropertyDescriptorToMapConverter()));
		addDeserializer(PropertyDescriptor.class, new StdDelegatingDeserializer(
			new MapToPropertyDescriptorConverter()));
		// Any target declared as Map is created as a LinkedHashMap on read, so entries keep the
		// key order of the JSON.
		addAbstractTypeMapping(Map.class, LinkedHashMap.class);
	}
}
