package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Expression;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.HashSet;
import java.util.Set;

/**
 * A context for the TokenizerVisitor.
 * The content of the context is used to detokenize fields based
 * on tokens that were generated for a set of plugin properties.
 */
public class TokenizerContext extends Context<PropertyState> {

  /**
   * Both stores belong to this context instance. Tokens from one context cannot be detokenized
   * through another.
   */
  private final ExpressionMap expressionMap = new ExpressionMap();
  private final Set<Integer> validDocumentIds = new HashSet<>();

  /**
   * Tokenize an Expression and store it locally in the context.
   *
   * @param expression the expression value to tokenize.
   * @return the new expression token.
   */
  public Expression tokenizeExpression(String expression) {
    return expressionMap.putExpression(expression);
  }

  /**
   * Detokenize a Expression by returning the associated expression from the context.
   *
   * @param expression the expression token to detokenize.
   * @return the raw expression value that was stored in the context.
   */
  public String detokenizeExpression(Expression expression) {
    return expressionMap.get(expression);
  }

  /**
   * Tokenize an Document Id and store it locally in the context for validation.
   *
   * @param value the document ID to tokenize.
   * @return the new document token, or an empty document if the value is null.
   */
  public Document tokenizeDocument(Integer value) {
    // A null ID gives an empty document, and no ID is recorded as valid.
    if (value == null) {
      return Document.emptyDocument();
    }
    validDocumentIds.add(value);
    return new Document(value);
  }

  /**
   * Detokenize a Document by returning the associated document ID after validating that it was previously provided by the designer
   *
   * @param document the document to detokenize.
   * @return the raw Document Id value that was stored in the context.
   * @throws IllegalStateException if the document id was not provided by the designer as an input.
   */
  public Integer detokenizeDocument(Document document) {
    // Identity comparison: a document counts as empty only if it is the exact instance that
    // emptyDocument() returns.
    if (document == null || document == Document.emptyDocument()) {
      return null;
    }
    // Only IDs passed to tokenizeDocument on this context are accepted. For example, after
    // tokenizing 42, Document(42) returns 42 and Document(43) throws.
    if (!validDocumentIds.contains(document.getId())) {
      throw new IllegalStateException(
          "Document id: " + document.getId() + " cannot be accessed as it was not provided by the designer");
    }
    return document.getId();
  }
}
