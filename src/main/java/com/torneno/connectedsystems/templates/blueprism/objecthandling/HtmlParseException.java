package com.torneno.connectedsystems.templates.blueprism.objecthandling;

/** Defines an exception that is thrown if the {@link BluePrismHtmlParser} throws an error */
public class HtmlParseException extends Exception {

    /**
     * The message is passed on through getErrorMessage when the listing page cannot be read.
     */
    public HtmlParseException(String message) {
        super(message);
    }
}
