package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * How the designer shows a boolean property.
 */
public enum BooleanDisplayMode {
  CHECKBOX, RADIO_BUTTON
}
