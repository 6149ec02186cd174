package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple encapsulation around the result of retrieving the list of supported languages
 * Contains either a list of {@link Choice}s or a list of {@link String}s representing the errors
 */
public final class ListLanguageResult {

    private final boolean isError;
    private final List<Choice> languages;
    private final List<String> errors;

    /**
     * A success result has an empty errors list. An error result has an empty language list and
     * exactly one message.
     */
    private ListLanguageResult(boolean isError, List<Choice> languages, List<String> errors) {
        this.isError = isError;
        this.errors = errors;
        this.languages = languages;
    }

    public static ListLanguageResult createSuccess(List<Choice> languages) {
        // The language list is stored as given, not copied.
        return new ListLanguageResult(false, languages, Collections.emptyList());
    }

    public static ListLanguageResult createError(String errorMessage) {
        // A new empty list is used so getLanguageChoices is never null on failure.
        return new ListLanguageResult(true, new ArrayList<>(), Collections.singletonList(errorMessage));
    }

    public boolean isError() {
        return isError;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<Choice> getLanguageChoices() {
        return languages;
    }

}
