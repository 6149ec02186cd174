package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Whether a change to a property's value makes the designer ask the template for a new
 * configuration descriptor.
 */
public enum RefreshPolicy {
  ALWAYS, NEVER
}
