package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Short entry points used inside the SDK.
 */
final class DomainSpecificLanguage {

  private DomainSpecificLanguage() {}

  /**
   * @return a new property state with no type, value or errors
   */
  static PropertyState state() {
    return new PropertyState();
  }
}
