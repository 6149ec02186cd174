/*
 * Builds localized text for document download failures. The title uses one fixed key with the
 * filename as its argument. Message and detail keys are chosen by the simple class name of the
 * exception's cause, so each cause type needs its own bundle entries.
 */
package com.torneno.connectedsystems.templateframework.functions.exceptions;

import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;
import com.torneno.connectedsystems.templateframework.shared.BaseLocalizer;

import java.util.Locale;

public class DocumentServiceSaveDocumentExceptionLocalizer extends BaseLocalizer {

    public DocumentServiceSaveDocumentExceptionLocalizer(Locale locale) {
        super("data/com/torneno/connectedsystems/templateframework/resources", locale);
    }

    public String getErrorTitle(DocumentDownloadException exception, String filename) {
        return getText("documentDownloadException.title", filename);
    }

    public String getErrorMessage(DocumentDownloadException exception, Object... parameters){
        // For a cause of type IOException this yields
        // "documentDownloadException.IOException.message". getCause() is dereferenced directly, so
        // the exception must carry a cause.
        String key = String.format("documentDownloadException.%s.message", exception.getCause().getClass().getSimpleName());
        return getText(key, parameters);
    }

    public String getErrorDetail(DocumentDownloadException exception, Object... parameters) {
        String key = String.format("documentDownloadException.%s.detail", exception.getCause().getClass().getSimpleName());
        return getText(key, parameters);
    }
}
