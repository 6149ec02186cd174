/*
 * Chooses the expression handler Id for a property, starting from an optional requested
 * ExpressionHandler.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

public class ExpressionHandlerMapper {
  /**
   * A null or BASIC_TEXT_HANDLER request is replaced by a choice based on type: list or local
   * types get BASIC_CODE_MIRROR, and all others get BASIC_TEXT_HANDLER. RIGHT_SIDE_NULL,
   * LEFT_SIDE_NULL and BASIC_CODE_MIRROR are returned unchanged.
   */
  public Value<Id> map(PropertyDescriptor propertyDescriptor, ExpressionHandler expressionHandler) {
    if (expressionHandler == null || expressionHandler == ExpressionHandler.BASIC_TEXT_HANDLER) {
      TypeReference typeReference = propertyDescriptor.getTypeRef();
      expressionHandler = (typeReference.isListType() || typeReference.isLocalType()) ? ExpressionHandler.BASIC_CODE_MIRROR : ExpressionHandler.BASIC_TEXT_HANDLER;
    }
    return expressionHandler.getHandler();
  }

  /**
   * Each constant wraps one handler Id from DODFrameworkConstants.
   */
  public enum ExpressionHandler {
    RIGHT_SIDE_NULL(DODFrameworkConstants.DOD_CSP_RIGHT_SIDE_AS_NULL_EXPRESSION_HANDLER),
    LEFT_SIDE_NULL(DODFrameworkConstants.DOD_CSP_LEFT_SIDE_AS_NULL_EXPRESSION_HANDLER),
    BASIC_CODE_MIRROR(DODFrameworkConstants.DOD_CSP_EXPRESSION_HANDLER),
    BASIC_TEXT_HANDLER(DODFrameworkConstants.DOD_TEXT_HANDLER);

    private Value<Id> handler;
    ExpressionHandler(Value<Id> handler) {
      this.handler = handler;
    }

    public Value<Id> getHandler() {
      return this.handler;
    }
  }
}
