/*
 * Holds the settings for one translation request, parsed from the integration configuration by
 * from and read by ConfigToTranslationOptionsMapper and the text getter. Setters return this so
 * from can build the object in one chain.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

public class TranslateConfiguration {
    private String sourceLanguage;
    private String targetLanguage;
    private String model;
    private String format;
    private String input;

    /**
     * Source language, target language, format and input are copied as read; if any is null, the
     * mapper leaves out a null source language or format but still sends the target language.
     */
    public static TranslateConfiguration from(SimpleConfiguration intConfig) {
        String model = intConfig.getValue("model");
        // "pbmt" maps to the legacy "base" model; any other value, including null, uses "nmt"
        if ("pbmt".equals(model)) {
            model = "base";
        } else {
            model = "nmt";
        }
        return new TranslateConfiguration()
                .setSourceLanguage(intConfig.getValue("sourceLanguage"))
                .setTargetLanguage(intConfig.getValue("targetLanguage"))
                .setFormat(intConfig.getValue("format"))
                .setModel(model)
                .setInput(intConfig.getValue("inputKey"));
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public TranslateConfiguration setSourceLanguage(String sourceLanguage) {
        this.sourceLanguage = sourceLanguage;
        return this;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public TranslateConfiguration setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
        return this;
    }

    public String getModel() {
        return model;
    }

    public TranslateConfiguration setModel(String model) {
        this.model = model;
        return this;
    }

    public String getFormat() {
        return format;
    }

    public TranslateConfiguration setFormat(String format) {
        this.format = format;
        return this;
    }

    /**
     * The input is read under "inputKey", the same key as DetectIntegration.INPUT_KEY.
     */
    public String getText() {
        return input;
    }

    public TranslateConfiguration setInput(String input) {
        this.input = input;
        return this;
    }
}
