package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

/**
 * A context-aware visitor that is responsible for tokenizing property states fields with values that contain information
 * that'll have to be post-processed later, such as Expression and Document fields.
 * The detokenized version of these fields will be stored in the context and can be accessed later after
 * deserializing the tokenized PropertyState object.
 */
public class TokenizerVisitor extends PropertyStateVisitor<TokenizerContext> {

  /**
   * Compared with equals against each PropertyState's type, so only these exact system types are
   * tokenized.
   */
  public static final TypeReference EXPRESSION_TYPE = TypeReference.from(SystemType.EXPRESSION);
  public static final TypeReference DOCUMENT_TYPE = TypeReference.from(SystemType.DOCUMENT);

  /**
   * Tokenize PropertyStates that contain field values that require post-processing.
   * @param propertyState the PropertyState to tokenize.
   * @param context the context used to store detokenized values for these fields.
   * @return the tokenized PropertyState.
   */
  @Override
  public PropertyState visitBefore(PropertyState propertyState, TokenizerContext context) {
    // Expression values must be Strings and document values Integers, or the casts throw. The raw
    // values stay in the context, and the state keeps only the token.
    if (EXPRESSION_TYPE.equals(propertyState.getType())) {
      return propertyState.setValue(context.tokenizeExpression((String) propertyState.getValue()));
    } else if (DOCUMENT_TYPE.equals(propertyState.getType())) {
      return propertyState.setValue(context.tokenizeDocument((Integer) propertyState.getValue()));
    }

    // All other types are returned unchanged.
    return propertyState;
  }
}
