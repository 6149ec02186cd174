/*
 * A forward-only cursor over an id string, shared between the parser's main loop and its state
 * handlers. next returns the current character and advances. peek returns it without advancing.
 * getIndex is the count of characters consumed so far, one past the last character next returned.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

/**
 * Wrapper that keeps track of the location in the templateIdString
 */
public class TemplateIdReader {

    private String templateIdString;
    private int index;

    public TemplateIdReader(String templateIdString) {
        this.templateIdString = templateIdString;
        this.index = 0;
    }

    public char next() {
        if (hasNext()) {
            // Reading past the end throws TemplateIdReaderException, which callers can catch as an
            // IndexOutOfBoundsException.
            return templateIdString.charAt(index++);
        } else {
            throw new TemplateIdReaderException(String.format("Index out of bounds at index: %d", index));
        }
    }

    public char peek() {
        if (hasNext()) {
            return templateIdString.charAt(index);
        } else {
            throw new TemplateIdReaderException(String.format("Index out of bounds at index: %d", index));
        }
    }

    public boolean hasNext() {
        return index < templateIdString.length();
    }

    public String getString() {
        return templateIdString;
    }

    /**
     * After next has returned the character at position 4, this returns 5.
     */
    public int getIndex() {
        return index;
    }

    private static class TemplateIdReaderException extends IndexOutOfBoundsException {
        TemplateIdReaderException(final String message) {
            super(message);
        }
    }

}
