package com.torneno.connectedsystems.templateframework.templates.google.nl;

/**
 * Features to extract from the text to analyze
 */

public final class GoogleNLFeatures {

    // Indicates whether named entity extraction should be performed
    private Boolean extractEntities;

    // Indicates entities should be analyzed in the text block and includes determining sentiment in relation to each entity.
    private Boolean extractEntitySentiment;

    // Indicates whether the text block is sentimentally positive, negative, or neutral
    private Boolean extractDocumentSentiment;

    // Indicates whether words and phrases should be annotated with their position within speech and their dependency relations within the sentence.
    private Boolean extractSyntax;

    // Indicates whether the text should be classified into categories.
    private Boolean classifyText;

    /**
     * Copies the builder's values once, so later changes to the builder do not affect this
     * instance.
     */
    private GoogleNLFeatures(FeaturesBuilder builder) {
        this.extractEntities = builder.extractEntities;
        this.extractEntitySentiment = builder.extractEntitySentiment;
        this.extractDocumentSentiment = builder.extractDocumentSentiment;
        this.extractSyntax = builder.extractSyntax;
        this.classifyText = builder.classifyText;
    }

    /**
     * Every getter returns null for a flag never set on the builder. Callers must handle null as
     * well as true and false, since unboxing null throws NullPointerException.
     */
    public Boolean getExtractEntities() {
        return extractEntities;
    }

    public Boolean getExtractEntitySentiment() {
        return extractEntitySentiment;
    }

    public Boolean getExtractDocumentSentiment() {
        return extractDocumentSentiment;
    }

    public Boolean getExtractSyntax() {
        return extractSyntax;
    }

    public Boolean getClassifyText() {
        return classifyText;
    }

    //Builder
    public static class FeaturesBuilder {
        private Boolean extractEntities;
        private Boolean extractEntitySentiment;
        private Boolean extractDocumentSentiment;
        private Boolean extractSyntax;
        private Boolean classifyText;

        /**
         * All flags start as null, not false.
         */
        public FeaturesBuilder() {}

        /**
         * Can be called more than once; each call captures the builder's current values.
         */
        public GoogleNLFeatures build() {
            return new GoogleNLFeatures(this);
        }

        public FeaturesBuilder extractEntities(Boolean entities) {
            this.extractEntities = entities;
            return this;
        }

        public FeaturesBuilder extractEntitySentiment(Boolean entitySentiment) {
            this.extractEntitySentiment = entitySentiment;
            return this;
        }

        public FeaturesBuilder extractDocumentSentiment(Boolean sentiment) {
            this.extractDocumentSentiment = sentiment;
            return this;
        }

        public FeaturesBuilder extractSyntax(Boolean extractSyntax) {
            this.extractSyntax = extractSyntax;
            return this;
        }

        public FeaturesBuilder classifyText(Boolean classifyText) {
            this.classifyText = classifyText;
            return this;
        }
    }

    /**
     * One flag per line with a trailing comma except the last. An unset flag prints as "null", for
     * example "extractEntities: true," and then "classifyText: null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("extractEntities").append(": ").append(this.extractEntities).append(",").append("\n");
        sb.append("extractEntitySentiment").append(": ").append(this.extractEntitySentiment).append(",").append("\n");
        sb.append("extractDocumentSentiment").append(": ").append(this.extractDocumentSentiment).append(",").append("\n");
        sb.append("extractSyntax").append(": ").append(this.extractSyntax).append(",").append("\n");
        sb.append("classifyText").append(": ").append(this.classifyText);

        return sb.toString();
    }
}
