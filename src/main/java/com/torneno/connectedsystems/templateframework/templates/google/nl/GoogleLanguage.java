/*
 * Languages the text can be declared in, each pairing a resource key with the language code. Both
 * values are fixed per constant and are exposed through read-only getters.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

/**
 * Language of the text, with its resource key and language code
 */
public enum GoogleLanguage {
    CHINESE_SIMPLIFIED("chinese.simplified", "zh"),
    /**
     * Traditional Chinese is the only entry whose code carries a script subtag rather than a bare
     * language code.
     */
    CHINESE_TRADITIONAL("chinese.traditional", "zh-Hant"),
    ENGLISH("english", "en"),
    FRENCH("french", "fr"),
    GERMAN("german", "de"),
    ITALIAN("italian", "it"),
    JAPANESE("japanese", "ja"),
    KOREAN("korean", "ko"),
    PORTUGUESE("portuguese", "pt"),
    SPANISH("spanish", "es");

    private final String resourceKey;
    private final String languageCode;

    GoogleLanguage(final String resourceKey, final String languageCode) {
        this.resourceKey = resourceKey;
        this.languageCode = languageCode;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
