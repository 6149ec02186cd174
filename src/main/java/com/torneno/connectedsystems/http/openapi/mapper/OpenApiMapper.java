/*
 * Common contract for mappers that reduce a parsed OpenAPI model to one portable Value.
 */
package com.torneno.connectedsystems.http.openapi.mapper;

import com.torneno.core.expr.portable.Value;

import io.swagger.v3.oas.models.OpenAPI;

public interface OpenApiMapper {
    Value map(OpenAPI openAPI);
}
