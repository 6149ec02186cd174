/*
 * Reads the compact PropertyState JSON that PropertyStateMixin writes, where #t holds the type
 * string, #e the error list and #v the value. deserialize parses the node tree, then
 * deserializePropertyStateValue decodes #v according to the type. System-type values are read as
 * plain Java objects, adjusted for booleans or TypeSupport, and passed through the
 * SystemTypeMarshaller. List and other types are read as a List or Map of PropertyState, which
 * re-enters this deserializer for each nested entry.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization.jackson;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.transformations.SystemTypeMarshaller;
import com.torneno.connectedsystems.templateframework.types.TypeRegistryImpl;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.Constants;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PropertyStateDeserializer extends JsonDeserializer {
	private final TypeRegistryImpl typeRegistry = new TypeRegistryImpl();
	private final SystemTypeMarshaller systemTypeMarshaller;

	public PropertyStateDeserializer(SystemTypeMarshaller systemTypeMarshaller) {
		this.systemTypeMarshaller = systemTypeMarshaller;
	}

	@Override
	public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		// The parser's codec is cast to ObjectMapper, so this only works on parsers created by an
		// ObjectMapper such as the one in JacksonSerializer.
		final ObjectMapper objectMapper = (ObjectMapper) p.getCodec();
		final JsonNode objectNode = objectMapper.readTree(p);

		// A missing #t makes get return null, and the textValue call then throws
		// NullPointerException.
		final String typeName = objectNode.get("#t").textValue();
		TypeReference typeReference = TypeReference.parse(typeName);
		// Errors are read as a raw List of whatever elements #e holds.
		final List<String> errors = objectMapper.treeToValue(objectNode.get("#e"), List.class);
		final Object value = deserializePropertyStateValue(objectMapper, objectNode.get("#v"), typeReference);

		PropertyState propertyState = DomainSpecificLanguage.state()
				.setType(typeReference)
				.addErrors(errors)
				.setValue(value);
		return propertyState;
	}

    private Object deserializePropertyStateValue(ObjectMapper objectMapper, JsonNode objectNode, TypeReference type)
        throws IOException {
        Object stateValue;
        if (type.isSystemType()) {
            Object stateValue1 = objectMapper.treeToValue(objectNode, Object.class);
            // JSON booleans become Constants.BOOLEAN_TRUE or BOOLEAN_FALSE, the values
            // TalsatraValueSerializer turns back into true or false; a null boolean stays null.
            if (SystemTypeMarshaller.BOOLEAN_TYPE_REF.equals(type) && stateValue1 != null) {
                stateValue1 = ((Boolean) stateValue1) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
            } else {
                if (type.isSystemType()) {
                    // Post process TypeSupport value objects here.
                    Optional<TypeSupport> typeSupport = typeRegistry.getTypeSupport(type.toSystemType());
                    // Types without a registered TypeSupport keep the plain value Jackson
                    // produced.
                    if (typeSupport.isPresent()) {
                        stateValue1 = typeSupport.get().postProcessDeserializedValue(stateValue1);
                    }
                }
            }
            // The externalized result, not the raw JSON value, becomes the state value.
            stateValue = systemTypeMarshaller.externalize(type, stateValue1);
        } else {
            JavaType javaType;
            // Anything neither a system nor a list type is read as a map from name to
            // PropertyState.
            if (type.isListType()) {
                javaType = objectMapper.getTypeFactory().constructCollectionType(List.class, PropertyState.class);
            } else {
                javaType = objectMapper.getTypeFactory().constructMapType(Map.class, String.class, PropertyState.class);
            }
            // The node is written back to text and parsed again with the full generic type, so
            // each nested PropertyState comes through this deserializer.
            stateValue = objectMapper.readValue(objectNode.toString(), javaType);
        }
        return stateValue;
    }
}
