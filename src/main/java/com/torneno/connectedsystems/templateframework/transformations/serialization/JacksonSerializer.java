/*
 * Wraps one Jackson ObjectMapper, configured once in the constructor with the connected-systems
 * module, and exposes reading from strings and writing to strings through it. Fields of any
 * visibility are serialized while getters are not auto-detected, unknown JSON properties are
 * skipped on read, and output is indented.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

public class JacksonSerializer {

	private final ObjectMapper mapper;

  	public JacksonSerializer(ConnectedSystemsSerializationModule module) {
		this.mapper = new ObjectMapper()
			.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(MapperFeature.AUTO_DETECT_GETTERS, false)
			.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false)
			.enable(SerializationFeature.INDENT_OUTPUT)
			.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
			.enable(SerializationFeature.WRITE_NULL_MAP_VALUES)
			.registerModule(module);
  	}

	public <T> T deserialize(String properties, Class<T> clazz) throws IOException {
		return mapper.readValue(properties, clazz);
	}

	public <T> T deserialize(String properties, JavaType javaType) throws IOException {
		return mapper.readValue(properties, javaType);
	}

	public String serialize(Object configurationDescriptorInUIForm) throws JsonProcessingException {
		return mapper.writeValueAsString(configurationDescriptorInUIForm);
	}
}
