/*
 * Implements TriFunction so error construction can be passed around as a function value; the
 * arguments, in title, message, detail order, go straight to the builder.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.bootstrap.utils.TriFunction;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

/**
 * Builds an IntegrationError from a title, message and detail.
 */
public class IntegrationErrorBuilder implements TriFunction<String, String, String, IntegrationError> {

    @Override
    public IntegrationError apply(String title, String message, String detail) {
        return IntegrationError.builder()
                .title(title)
                .message(message)
                .detail(detail)
                .build();
    }

}
