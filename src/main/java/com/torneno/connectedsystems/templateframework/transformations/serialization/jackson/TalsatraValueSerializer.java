/*
 * Writes a Value as its plain runtime content: the runtime value's payload is unwrapped, boolean
 * values become JSON true or false, and null runtime values become JSON null, with the result
 * handed to the provider's default serializer.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization.jackson;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class TalsatraValueSerializer extends JsonSerializer<Value> {

	@Override
	public void serialize(Value value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		Value runtimeValue = value.getRuntimeValue();
		Object unwrappedValue = runtimeValue.getValue();
		// The boolean test uses the outer value's type, while the payload comes from the runtime
		// value; any payload not equal to Constants.BOOLEAN_TRUE, null included, is written as
		// false.
		if (Type.BOOLEAN.isType(value.getType())) {
			unwrappedValue = Constants.BOOLEAN_TRUE.equals(unwrappedValue);
		} else if (runtimeValue.isNull()) {
			unwrappedValue = null;
		}
		provider.defaultSerializeValue(unwrappedValue, gen);
	}
}
