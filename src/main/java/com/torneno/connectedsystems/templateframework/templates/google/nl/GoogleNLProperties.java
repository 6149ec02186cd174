/*
 * Turns the user's form values, collected through the nested Builder, into the immutable request
 * model. The five analysis flags become a GoogleNLFeatures, and the input type, language and
 * content become a GoogleNLDocument. The getters expose three values: document, features and a
 * fixed encoding type. The request body mapper serializes these values, and the diagnostics
 * factory reads them.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

public final class GoogleNLProperties {

  private final GoogleNLDocument document;
  private final GoogleNLFeatures features;
  private final String encodingType;

  /**
   * Boolean flags are handed on as given, including null when a setter was never called.
   */
  private GoogleNLProperties(final Builder builder) {
    this.features = new GoogleNLFeatures.FeaturesBuilder()
        .extractEntities(builder.extractEntities)
        .extractEntitySentiment(builder.extractEntitySentiment)
        .extractDocumentSentiment(builder.extractDocumentSentiment)
        .extractSyntax(builder.extractSyntax)
        .classifyText(builder.classifyText)
        .build();

    this.document = new GoogleNLDocument(
        getGoogleDocType(builder.documentType), builder.language, builder.content);
    // Fixed for every instance, and the builder offers no way to change it.
    this.encodingType = "UTF8";
  }

  /**
   * Maps the form's input-type string to a DocumentType. A null string gives TYPE_UNSPECIFIED, and
   * "plain_text" in any case gives PLAIN_TEXT. Any other string, including an empty one or "xyz",
   * falls through to HTML.
   */
  private DocumentType getGoogleDocType(final String documentType) {
    if (documentType == null) {
      return DocumentType.TYPE_UNSPECIFIED;
    }

    return DocumentType.PLAIN_TEXT.name().equalsIgnoreCase(documentType) ?
        DocumentType.PLAIN_TEXT :
        DocumentType.HTML;
  }

  public GoogleNLDocument getDocument() {
    return document;
  }

  public GoogleNLFeatures getFeatures() {
    return features;
  }

  public String getEncodingType() {
    return encodingType;
  }

  /**
   * Every setter stores its argument unchanged and returns the same builder for chaining. Build
   * may be called with any field left unset.
   */
  public static final class Builder {

    private Boolean extractEntities;
    private Boolean extractEntitySentiment;
    private Boolean extractDocumentSentiment;
    private Boolean extractSyntax;
    private Boolean classifyText;

    private String language;
    private String documentType;
    private String content;

    public GoogleNLProperties build() {
      return new GoogleNLProperties(this);
    }

    public Builder extractEntities(final Boolean extractEntities) {
      this.extractEntities = extractEntities;
      return this;
    }

    public Builder extractEntitySentiment(final Boolean extractEntitySentiment) {
      this.extractEntitySentiment = extractEntitySentiment;
      return this;
    }

    public Builder extractDocumentSentiment(final Boolean extractDocumentSentiment) {
      this.extractDocumentSentiment = extractDocumentSentiment;
      return this;
    }

    public Builder extractSyntax(final Boolean extractSyntax) {
      this.extractSyntax = extractSyntax;
      return this;
    }

    public Builder classifyText(final Boolean classifyText) {
      this.classifyText = classifyText;
      return this;
    }

    public Builder language(final String language) {
      this.language = language;
      return this;
    }

    public Builder documentType(final String documentType) {
      this.documentType = documentType;
      return this;
    }

    public Builder content(final String textToAnalyze) {
      this.content = textToAnalyze;
      return this;
    }
  }
}
