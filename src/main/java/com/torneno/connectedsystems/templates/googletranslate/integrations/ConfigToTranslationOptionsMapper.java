/*
 * Turns a TranslateConfiguration into the option list for a Google Cloud Translate call, adding
 * source language, model and format only when they are non-null, and always adding the target
 * language, even if it is null.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.google.cloud.translate.Translate;

import java.util.ArrayList;
import java.util.List;

public class ConfigToTranslationOptionsMapper {
    public static List<Translate.TranslateOption> mapConfigToTranslateOptions(TranslateConfiguration translateConfiguration) {
        List<Translate.TranslateOption> translateOptions = new ArrayList<>();
        if (translateConfiguration.getSourceLanguage() != null) {
            translateOptions.add(Translate.TranslateOption.sourceLanguage(translateConfiguration.getSourceLanguage()));
        }
        translateOptions.add(Translate.TranslateOption.targetLanguage(translateConfiguration.getTargetLanguage()));
        // Configs built by TranslateConfiguration.from always carry "base" or "nmt", so this check
        // can only skip the model for configs set up by hand.
        if (translateConfiguration.getModel() != null) {
            translateOptions.add(Translate.TranslateOption.model(translateConfiguration.getModel()));
        }
        if (translateConfiguration.getFormat() != null) {
            translateOptions.add(Translate.TranslateOption.format(translateConfiguration.getFormat()));
        }
        return translateOptions;
    }
}
