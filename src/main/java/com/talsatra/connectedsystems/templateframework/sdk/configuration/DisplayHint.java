package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * How the designer first shows a property: as its normal field, or as an expression editor.
 */
public enum DisplayHint {
  NORMAL, EXPRESSION
}
