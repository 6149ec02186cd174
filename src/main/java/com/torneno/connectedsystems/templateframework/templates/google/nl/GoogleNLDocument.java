/*
 * Holds the document to analyze: its declared type, language and content. All three values are set
 * only in the constructor and no setters exist.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

/**
 * The document to be analyzed
 */
public class GoogleNLDocument {

    private DocumentType type;
    private String language;
    private String content;

    public GoogleNLDocument(DocumentType type, String language, String content) {
        this.type = type;
        this.language = language;
        this.content = content;
    }

    public DocumentType getType() {
        return type;
    }

    public String getLanguage() {
        return language;
    }

    public String getContent() {
        return content;
    }
}
