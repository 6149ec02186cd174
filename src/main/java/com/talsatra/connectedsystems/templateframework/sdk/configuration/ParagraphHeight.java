package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Height of the text area the designer shows for a paragraph property.
 */
public enum ParagraphHeight {
  SHORT, MEDIUM
}
