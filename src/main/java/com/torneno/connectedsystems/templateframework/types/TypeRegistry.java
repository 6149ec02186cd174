/*
 * Looks up the TypeSupport for a type, addressed by SDK system type, SDK type reference or core
 * Talsatra type. A missing support is reported through an Optional.
 */
package com.torneno.connectedsystems.templateframework.types;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.core.expr.portable.Type;

import java.util.Optional;

public interface TypeRegistry {

    Optional<TypeSupport> getTypeSupport(SystemType systemType);

    Optional<TypeSupport> getTypeSupport(TypeReference typeReference);

    Optional<TypeSupport> getTypeSupport(Type coreType);

}
