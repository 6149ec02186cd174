/*
 * Builds a connected-system template that reads the proxy settings from the ExecutionContext and
 * returns them from configuration, execution and connection testing. getConfigurationDescriptor
 * declares six properties named by the shared key constants and overwrites their default state
 * with the proxy values. execute returns only the host, inside a success response. testConnection
 * returns the enabled flag and the host as the messages of an error result. getConnectedSystemKeys
 * returns the same six constants, so it lists exactly the property keys the descriptor declares.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This test system template helps us test the flow of ProxyConfigurationData when calling on the API.
 */
public class ProxyTestConnectedSystemTemplate implements LegacyConnectedSystemTemplate {

  /**
   * Used as the template id in templateInfo below.
   */
  public static final String SERVICE_NAME = "proxy.test.template";

  /**
   * Each key constant is used as a property key, as its label, as the state path that receives a
   * proxy value, and as a member of getConnectedSystemKeys, so renaming one changes all four.
   */
  public static final String IS_ENABLED = "isEnabled";
  public static final String HOST = "host";
  public static final String PORT = "port";
  public static final String IS_AUTH_REQUIRED = "isAuthRequired";
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";

  /**
   * Built once per instance and returned unchanged by getInfo, whatever the locale.
   */
  private LegacyConnectedSystemTemplateInfo templateInfo =
    new LegacyConnectedSystemTemplateInfo(SERVICE_NAME, "Proxy Test", "Helps test CSTF",
      Arrays.asList("obj_connected_system_default_logo80px.svg"));

  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {
    return templateInfo;
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
    ConfigurationDescriptor currentConfigurationDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {

    // Read on every call; the method ignores currentConfigurationDescriptor and updatedProperty,
    // so any edited value is replaced by the proxy data each time.
    ProxyConfigurationData proxyConfigurationData = executionContext.getProxyConfigurationData();

    LocalTypeDescriptor topLevel = LocalTypeDescriptor.builder()
      .name("topLevelType")
      .properties(
        DomainSpecificLanguage.booleanProperty().key(IS_ENABLED).label(IS_ENABLED).build(),
        DomainSpecificLanguage.textProperty().key(HOST).label(HOST).build(),
        DomainSpecificLanguage.integerProperty().key(PORT).label(PORT).build(),
        DomainSpecificLanguage.booleanProperty().key(IS_AUTH_REQUIRED).label(IS_AUTH_REQUIRED).build(),
        DomainSpecificLanguage.textProperty().key(USERNAME).label(USERNAME).build(),
        DomainSpecificLanguage.textProperty().key(PASSWORD).label(PASSWORD).build()
      ).build();

    // The default state is generated first so that every path exists before setValueAtPath fills
    // it.
    StateGenerator stateGenerator = new StateGenerator(topLevel);
    PropertyState state = stateGenerator.generateDefaultState(topLevel);

    state.setValueAtPath(new PropertyPath(IS_ENABLED), proxyConfigurationData.isEnabled());
    state.setValueAtPath(new PropertyPath(HOST), proxyConfigurationData.getHost());
    // PORT is declared as an integer property, so it receives the port value as-is.
    state.setValueAtPath(new PropertyPath(PORT), proxyConfigurationData.getPort());
    state.setValueAtPath(new PropertyPath(IS_AUTH_REQUIRED), proxyConfigurationData.isAuthRequired());
    state.setValueAtPath(new PropertyPath(USERNAME), proxyConfigurationData.getUsername());
    state.setValueAtPath(new PropertyPath(PASSWORD), proxyConfigurationData.getPassword());

    // topLevel is the only type registered, matching the single type given to the StateGenerator.
    return ConfigurationDescriptor.builder().withTypes(topLevel).withState(state).build();
  }

  @Override
  public IntegrationResponse execute(
    ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    // The execution time diagnostic is the fixed value 100, not a measured time.
    final IntegrationDesignerDiagnostic integrationDesignerDiagnostic = IntegrationDesignerDiagnostic.builder()
      .addExecutionTimeDiagnostic(100)
      .build();

    ProxyConfigurationData proxyConfig = executionContext.getProxyConfigurationData();
    // The response map holds a single entry, host mapped to the proxy host.
    Map<String, Object> proxyMap = new LinkedHashMap<>();
    proxyMap.put(HOST, proxyConfig.getHost());

    return IntegrationResponse.forSuccess(proxyMap)
      .withDiagnostic(integrationDesignerDiagnostic)
      .build();
  }

  @Override
  public TestConnectionResult testConnection(
    ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {

    // The list order is fixed: the enabled flag first, then the host, e.g. ["true", host] for an
    // enabled proxy.
    List<String> proxyDataAsList = new ArrayList<>();
    ProxyConfigurationData proxyConfig = executionContext.getProxyConfigurationData();
    // String.valueOf turns the boolean into "true" or "false".
    String isEnabled = String.valueOf(proxyConfig.isEnabled());
    proxyDataAsList.add(isEnabled);
    proxyDataAsList.add(proxyConfig.getHost());
    // The proxy values come back as the messages of an error result.
    TestConnectionResult testConnectionResult = TestConnectionResult.error(proxyDataAsList);

    return testConnectionResult;
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    // A new HashSet is built on each call, so callers can change it without affecting later calls.
    return new HashSet<>(Arrays.asList(
      IS_ENABLED,
      HOST,
      PORT,
      IS_AUTH_REQUIRED,
      USERNAME,
      PASSWORD
    ));
  }
}
