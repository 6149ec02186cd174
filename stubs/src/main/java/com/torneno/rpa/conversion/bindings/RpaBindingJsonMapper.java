// Stand-in for the platform: the host's robotic process automation bindings.
package com.torneno.rpa.conversion.bindings;

import com.torneno.core.expr.portable.Value;

/**
 * Converts RPA binding values to and from their JSON form.
 */
public interface RpaBindingJsonMapper {
    String toJson(Value<?> value);

    Value<?> fromJson(String json);
}
