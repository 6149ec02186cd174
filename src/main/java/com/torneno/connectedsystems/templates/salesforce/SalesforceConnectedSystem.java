/*
 * Defines the Salesforce connected system: the four connection fields shown in the Designer, and
 * the OAuth endpoints and credentials derived from their saved values. The platform calls
 * getConfiguration to render the fields and getOAuthConfiguration to build OAuth settings. Both
 * methods share the property keys declared here. The test harness annotation names the factory
 * used when the template runs under the test harness.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.oauth.SimpleOAuthConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.templates.salesforce.testharness.SalesforceMockedConnectedSystemTemplateFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@ConnectedSystemTemplateTestHarness(
    SalesforceMockedConnectedSystemTemplateFactory.class
)
public class SalesforceConnectedSystem extends SimpleOAuthConnectedSystemTemplate {

  /**
   * These keys are used both to define the form and to read saved values in getOAuthConfiguration,
   * so each must match in both places.
   */
  public static final String CLIENT_ID_KEY = "clientId";
  public static final String CLIENT_SECRET_KEY = "clientSecret";
  /**
   * These format templates are filled with the instance URL after its trailing slashes are
   * stripped.
   */
  private static final String AUTH_URL_TEMPLATE = "%s/services/oauth2/authorize";
  private static final String TOKEN_URL_TEMPLATE = "%s/services/oauth2/token";
  public static final String INSTANCE_URL_KEY = "instanceURL";
  public static final String SCOPES_KEY = "scopes";
  /**
   * Each choice shows a comma-separated label but stores the space-separated scope string later
   * sent in the authorize URL.
   */
  private static final Choice[] SCOPE_CHOICES = {
      new Choice.ChoiceBuilder()
          .name("api, refresh_token").value("api refresh_token")
          .build(),
      new Choice.ChoiceBuilder()
          .name("full, refresh_token").value("full refresh_token")
          .build()
  };

  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {
    // Labels and instructions are looked up in the Designer's locale on every call.
    SalesforceLocalizer localizer = new SalesforceLocalizer(executionContext.getDesignerLocale());
    // All four fields are required; only the instance URL and the client ID are
    // import-customizable, and the scopes field offers the two scope sets as choices.
    return configuration.setProperties(
        textProperty(INSTANCE_URL_KEY)
            .label(localizer.getText("connectedsystem.instanceUrl.label"))
            .isRequired(true)
            .isImportCustomizable(true)
            .placeholder("https://yourInstance.salesforce.com")
            .instructionText(localizer.getText("connectedsystem.instanceUrl.description"))
            .build(),
        textProperty(CLIENT_ID_KEY)
            .label(localizer.getText("connectedsystem.clientId.label"))
            .instructionText(localizer.getText("connectedsystem.clientId.instructions"))
            .isRequired(true)
            .isImportCustomizable(true)
            .build(),
        encryptedTextProperty(CLIENT_SECRET_KEY)
            .label(localizer.getText("connectedsystem.clientSecret.label"))
            .instructionText(localizer.getText("connectedsystem.clientSecret.instructions"))
            .isRequired(true)
            .build(),
        textProperty(SCOPES_KEY)
            .label(localizer.getText("connectedsystem.scopes.label"))
            .instructionText(localizer.getText("connectedsystem.scopes.instructions"))
            .placeholder(localizer.getText("connectedsystem.scopes.placeholder"))
            .isRequired(true)
            .choices(SCOPE_CHOICES)
            .build()
    );
  }

  @Override
  protected OAuthConfigurationData getOAuthConfiguration(SimpleConfiguration configuration) {
    // A missing instance URL becomes empty, so the endpoints fall back to bare paths instead of a
    // NullPointerException.
    String instanceUrl = configuration.getValue(INSTANCE_URL_KEY);
    if (instanceUrl == null) {
      instanceUrl = "";
    } else {
      // Trailing slashes are stripped so the templates never produce a double slash; for example,
      // an entered value ending in two slashes loses both.
      instanceUrl = instanceUrl.replaceAll("/+$", "");
    }

    String scopes = configuration.getValue(SCOPES_KEY);

    try {
      // Encoding makes the scopes safe as a query value: "api refresh_token" becomes
      // "api+refresh_token".
      scopes =
          scopes == null ? "" : URLEncoder.encode(scopes, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // Every JVM supports UTF-8, so this wrap exists only to satisfy the checked exception.
      throw new RuntimeException(e);
    }

    // Only the authorize URL carries the scope; the token URL is the bare template, and the client
    // ID and secret are passed through as stored.
    return OAuthConfigurationData.builder()
        .authUrl(String.format(AUTH_URL_TEMPLATE, instanceUrl) + "?scope=" + scopes)
        .tokenUrl(String.format(TOKEN_URL_TEMPLATE, instanceUrl))
        .clientId(configuration.getValue(CLIENT_ID_KEY))
        .clientSecret(configuration.getValue(CLIENT_SECRET_KEY))
        .build();
  }
}
