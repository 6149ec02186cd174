/*
 * Builds the configuration form for the natural language connected system as a single root local
 * type: an encrypted API key, a read-only text property, five analysis checkboxes, a required
 * input-type choice, an optional language dropdown and the required text to analyze. Every label,
 * instruction, placeholder and choice name is read through one locale-bound localizer created in
 * the constructor. The input-type and language choice values are the plain strings that later
 * reach GoogleNLProperties through its builder.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.choice;
import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;

import java.util.Arrays;
import java.util.Locale;

/**
 * Factory to define the Local Type Descriptor, used to configure Google Cloud Natural Language API
 */
public final class GoogleNLLocalTypeFactory {

  /**
   * Bound to the locale given at construction, and every helper below reads its display text from
   * it.
   */
  private final GoogleNLLocalizer localizer;

  public GoogleNLLocalTypeFactory(final Locale locale) {
    this.localizer = new GoogleNLLocalizer(locale);
  }

  /**
   * Defines the root type holding the API key, the analysis checkboxes, the input type, the language
   * and the text to analyze.
   *
   * @return Cloud Natural Language {@link LocalTypeDescriptor}, the root type for this connected system.
   */
  public LocalTypeDescriptor createRootTypeDescriptor() {
    // Properties are passed to the builder in this order, and the five checkbox keys match the
    // feature names set on GoogleNLProperties.Builder.
    return LocalTypeDescriptor.builder()
        .name("GoogleNlConfiguration")
        .properties(
            apiKeyField(),
            selectAnalyzes(),
            googleCheckbox("extractEntities"),
            googleCheckbox("extractEntitySentiment"),
            googleCheckbox("extractDocumentSentiment"),
            googleCheckbox("extractSyntax"),
            googleCheckbox("classifyText"),
            inputType(),
            languageDropdown(),
            textToAnalyzeField()
        )
        .build();
  }

  /**
   * Read-only and given no value here, so the user cannot type into it. It is placed just ahead of
   * the five checkboxes.
   */
  private TextPropertyDescriptor selectAnalyzes() {
    return textProperty()
        .key("selectAnalyses")
        .label(localizer.getPropertyLabel("selectAnalyses"))
        .isReadOnly(true)
        .build();
  }

  /**
   * The key is stored as an encrypted text property, is required, and is marked
   * import-customizable.
   */
  private EncryptedTextPropertyDescriptor apiKeyField() {
    return encryptedTextProperty()
        .key("apiKey")
        .label(localizer.getPropertyLabel("apiKey"))
        .instructionText(localizer.getPropertyInstructions("apiKey"))
        .isImportCustomizable(true)
        .isRequired(true)
        .build();
  }

  /**
   * The key doubles as the resource key for the label, so "extractSyntax", for example, is both
   * the stored property name and the label lookup. The refresh policy is NEVER for every checkbox.
   */
  private BooleanPropertyDescriptor googleCheckbox(String key) {
    return booleanProperty()
        .key(key)
        .label(localizer.getPropertyLabel(key))
        .displayMode(BooleanDisplayMode.CHECKBOX)
        .refresh(RefreshPolicy.NEVER)
        .build();
  }

  /**
   * Choice values are the enum names PLAIN_TEXT and HTML rather than the localized names, so
   * GoogleNLProperties.getGoogleDocType can match them back case-insensitively. Expressions are
   * disabled for this property.
   */
  private TextPropertyDescriptor inputType() {
    return textProperty()
        .key("inputType")
        .label(localizer.getPropertyLabel("inputType"))
        .refresh(RefreshPolicy.NEVER)
        .isExpressionable(false)
        .isRequired(true)
        .choices(
            choice().name(localizer.getPlainText())
                .value(DocumentType.PLAIN_TEXT.name())
                .build(),
            choice().name(localizer.getHtml())
                .value(DocumentType.HTML.name())
                .build())
        .build();
  }

  /**
   * Not marked required, so the language can be left empty, and the diagnostics then report it as
   * the text "null".
   */
  private TextPropertyDescriptor languageDropdown() {
    final Choice[] choices = getGoogleLanguagesAsChoices();
    return textProperty()
        .key("language")
        .label(localizer.getPropertyLabel("language"))
        .placeholder(localizer.getPropertyPlaceholder("language"))
        .description(localizer.getPropertyDescription("language"))
        .choices(choices).build();
  }

  private TextPropertyDescriptor textToAnalyzeField() {
    return textProperty()
        .key("content")
        .label(localizer.getPropertyLabel("content"))
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * Creates one choice per GoogleLanguage constant, in declaration order. The stored value is the
   * language code, and only the shown name is localized.
   */
  private Choice[] getGoogleLanguagesAsChoices() {
    return Arrays.stream(GoogleLanguage.values())
        .map(googleLanguage -> choice()
            .name(localizer.getLanguage(googleLanguage))
            .value(googleLanguage.getLanguageCode())
            .build())
        .toArray(Choice[]::new);
  }

}
