/*
 * Connected system template for Salesforce username-password login. getConfiguration declares six
 * required, import-customizable properties labelled in the designer's locale. testConnection asks
 * the authenticator for an access token using the saved configuration and reports either success
 * or the design error joined into one text. The authenticator and localizer factory are held in
 * fields, so the second constructor can replace both while the default one wires the real
 * authenticator and SalesforceUpLocalizer.createInstance.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
import com.torneno.connectedsystems.templates.salesforce.testharness.SalesforceMockedUsernamePasswordTemplateFactory;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

@ConnectedSystemTemplateTestHarness(SalesforceMockedUsernamePasswordTemplateFactory.class)
public class SalesforceUsernamePasswordConnectedSystem extends SimpleTestableConnectedSystemTemplate {

  /**
   * Property keys used as the names of three of the configuration properties declared below.
   */
  public final static String INSTANCE_USERNAME = "instanceUsername";
  public final static String INSTANCE_PASSWORD = "instancePassword";
  public final static String SECURITY_TOKEN = "securityToken";

  private final UsernamePasswordAuthenticator usernamePasswordAuthenticator;
  private final Function<Locale, SalesforceUpLocalizer> localizerFactory;

  /**
   * Default wiring: a new authenticator and the standard localizer factory.
   */
  public SalesforceUsernamePasswordConnectedSystem() {
    this.usernamePasswordAuthenticator = new UsernamePasswordAuthenticator();
    this.localizerFactory = SalesforceUpLocalizer::createInstance;
  }

  /**
   * Lets callers such as tests supply their own authenticator and localizer factory.
   */
  public SalesforceUsernamePasswordConnectedSystem(UsernamePasswordAuthenticator usernamePasswordAuthenticator, Function<Locale, SalesforceUpLocalizer> localizerFactory) {
    this.usernamePasswordAuthenticator = usernamePasswordAuthenticator;
    this.localizerFactory = localizerFactory;
  }

  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {
    // All labels and instructions are looked up in the designer locale, not the execution locale.
    SalesforceUpLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    // The client secret, password and security token use encrypted text properties, while the
    // instance URL, client id and username are plain text; every one of the six is required and
    // import-customizable.
    return configuration
        .setProperties(
            textProperty("instanceURL")
                .label(localizer.getText("connectedsystem.instanceURL.label"))
                .isRequired(true)
                .isImportCustomizable(true)
                .placeholder("https://yourInstance.salesforce.com")
                .instructionText(localizer.getText("connectedsystem.instanceURL.instructions"))
                .build(),
            textProperty("clientId")
                .label(localizer.getText("connectedsystem.clientId.label"))
                .instructionText(localizer.getText("connectedsystem.clientId.instructions"))
                .isRequired(true)
                .isImportCustomizable(true)
                .build(),
            encryptedTextProperty("clientSecret")
                .label(localizer.getText("connectedsystem.clientSecret.label"))
                .instructionText(localizer.getText("connectedsystem.clientSecret.instructions"))
                .isRequired(true)
                .isImportCustomizable(true)
                .build(),
            textProperty(INSTANCE_USERNAME)
                .label(localizer.getText("connectedsystem.instanceUsername.label"))
                .isRequired(true)
                .instructionText(localizer.getText("connectedsystem.instanceUsername.instructions"))
                .isImportCustomizable(true)
                .build(),
            encryptedTextProperty(INSTANCE_PASSWORD)
                .label(localizer.getText("connectedsystem.instancePassword.label"))
                .isRequired(true)
                .instructionText(localizer.getText("connectedsystem.instancePassword.instructions"))
                .isImportCustomizable(true)
                .build(),
            encryptedTextProperty(SECURITY_TOKEN)
                .label(localizer.getText("connectedsystem.securityToken.label"))
                .isRequired(true)
                .instructionText(localizer.getText("connectedsystem.securityToken.instructions"))
                .isImportCustomizable(true)
                .build()
        );
  }

  @Override
  protected TestConnectionResult testConnection(SimpleConfiguration configuration,
      ExecutionContext executionContext) {
      // The connection test makes the same token request the authenticator uses, with the
      // configuration being tested; success depends only on the response's isSuccess flag.
      AuthorizationResponse<IntegrationError> authorizationResponse = usernamePasswordAuthenticator
          .getAccessToken(configuration, executionContext);
      if (authorizationResponse.isSuccess()) {
        return TestConnectionResult.success();
      }

      // On failure the design error, not the execution error, becomes the test result's message.
      IntegrationError designError = authorizationResponse.getDesignError();
      String testConnectionError = formatTestConnectionError(designError);
      return TestConnectionResult.error(testConnectionError);

  }

  /**
   * Joins title, message and, when present, detail with newlines; for example title "Login
   * failed", message "Bad token" and a null detail give the two lines "Login failed" and "Bad
   * token".
   */
  private String formatTestConnectionError(IntegrationError designError) {
    List<String> integrationErrorMessages = Lists.newArrayList(designError.getTitle(), designError.getMessage());
    if (designError.getDetail() != null) {
      integrationErrorMessages.add(designError.getDetail());
    }
    return String.join("\n", integrationErrorMessages);
  }
}
