/*
 * Single-method callback for a test-connection call, whose checked exceptions are types that
 * LuisErrorMessageFactory.getValidationErrors turns into messages.
 */
package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;

import java.io.IOException;

@FunctionalInterface
public interface LuisTestConnectionFunctionCaller {
    void call() throws IOException, HttpException, MissingFieldsException;
}
