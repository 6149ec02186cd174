/*
 * Produces localized title and message text for a document service exception, building each bundle
 * key from the exception type's key joined by a dot to a fixed suffix.
 */
package com.torneno.connectedsystems.templateframework.functions.exceptions;

import com.torneno.connectedsystems.contracts.DocumentServiceException;
import com.torneno.connectedsystems.templateframework.shared.BaseLocalizer;

import java.util.Locale;

public class DocumentServiceGetDocumentExceptionLocalizer extends BaseLocalizer {

    private static final String TITLE_KEY = "title";

    private static final String MESSAGE_KEY = "message";

    public DocumentServiceGetDocumentExceptionLocalizer(Locale locale) {
        super("data/com/torneno/connectedsystems/templateframework/resources", locale);
    }

    public String getErrorTitle(DocumentServiceException e) {
        return getText(String.join(".", e.getExceptionType().getKey(), TITLE_KEY));
    }

    public String getErrorMessage(DocumentServiceException e) {
        // The key becomes "<typeKey>.message". The document id is turned into text and passed as
        // the message argument, whereas the title lookup takes no arguments.
        return getText(String.join(".", e.getExceptionType().getKey(), MESSAGE_KEY), String.valueOf(e.getDocumentId()));
    }
}
