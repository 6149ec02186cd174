/*
 * Connected system for Google service-account credentials whose connection checks run through a
 * GoogleTranslateConnectionTester; the no-argument constructor creates a default tester, and the
 * other lets tests inject one.
 */
package com.torneno.connectedsystems.templates.googletranslate;

import com.talsatra.google.shared.GoogleServiceAccountConnectedSystem;
import com.google.common.annotations.VisibleForTesting;

public class GoogleTranslateConnectedSystem extends GoogleServiceAccountConnectedSystem {

  @VisibleForTesting
  public GoogleTranslateConnectedSystem(GoogleTranslateConnectionTester googleTranslateConnectionTester) {
    super(googleTranslateConnectionTester);
  }

  public GoogleTranslateConnectedSystem() {
    super(new GoogleTranslateConnectionTester());
  }
}
