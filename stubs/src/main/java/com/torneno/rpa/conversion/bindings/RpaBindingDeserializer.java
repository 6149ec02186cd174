// Stand-in for the platform: the host's robotic process automation bindings.
package com.torneno.rpa.conversion.bindings;

import com.torneno.core.expr.portable.Value;

/**
 * Turns the JSON form of an RPA binding back into a value.
 */
@FunctionalInterface
public interface RpaBindingDeserializer {
    Value<?> fromJson(String json);
}
