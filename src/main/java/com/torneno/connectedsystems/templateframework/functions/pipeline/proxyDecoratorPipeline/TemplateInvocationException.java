/*
 * An unchecked wrapper for a failure raised by template code. It keeps the cause and reports a
 * message made of a fixed advice prefix, the cause's class name and its message.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

public class TemplateInvocationException extends RuntimeException {

    private static final String EXCEPTION_MESSAGE_FORMAT = "Contact the developer of this template to resolve the following issue. %s: %s";
    private String message;

    public TemplateInvocationException(Throwable cause) {
        super(cause);
        message = createExceptionMessage(cause);
    }

    private String createExceptionMessage(Throwable cause) {
        // A cause whose message is null yields the text "null" after the class name.
        return String.format(EXCEPTION_MESSAGE_FORMAT, cause.getClass().getName(), cause.getMessage());
    }

    @Override
    public String getMessage() {
        return message;
    }
}
