package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;

import java.util.List;
import java.util.Optional;

/**
 * This is a CST implementation that essentially proxies calls to CST implementations from other
 * plugins. It's responsibilities are as follows
 * <p>
 * <ul>
 * <li>Determine which CST implementation from another plugin should handle the CST template invocation</li>
 * <li>Ensure that the correct CST implementation can be cast and called when implementing an OAuth or testable CST template</li>
 * <li>Handle getConfigurationDescriptor by delegating to the implementation of the other plugin CST</li>
 * </ul>
 */
public class MultiAuthConnectedSystemTemplateImpl implements OAuthConnectedSystemTemplate, TestableConnectedSystemTemplate, AutoCloseable {
  /**
   * Held as given and never copied. Its order matters: the first entry is the fallback, and the
   * first entry with a matching key wins.
   */
  private final List<ConnectedSystemTemplateDescriptor> descriptors;

  public MultiAuthConnectedSystemTemplateImpl(List<ConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptors) {
    this.descriptors = connectedSystemTemplateDescriptors;
  }

  /**
   * Each call creates a new delegate instance from its descriptor, so no delegate state carries
   * over between calls.
   */
  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {
    TestableConnectedSystemTemplate delegateTemplate = getDelegateTemplate(configDescriptor);
    return delegateTemplate.testConnection(configDescriptor, executionContext);
  }

  @Override
  public OAuthConfigurationData getOAuthConfiguration(ConfigurationDescriptor configDescriptor) {
    OAuthConnectedSystemTemplate delegateTemplate = getDelegateTemplate(configDescriptor);
    return delegateTemplate.getOAuthConfiguration(configDescriptor);
  }

  /**
   * This is the entry point for communicating with the delegate CST implementation to
   * render the connected system designer correctly.
   *
   * @param configDescriptor This is basically sent to the proxy implementation without understanding. it's directly sent to the delegate implementation
   * @param updatedProperty the property that was updated
   * @param executionContext the execution context
   * @return the delegate's configuration descriptor, tagged with the delegate's connected system template key
   */
  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor,
      PropertyPath updatedProperty, ExecutionContext executionContext) {
    // The delegate is resolved from the key stored in the incoming descriptor.
    ConnectedSystemTemplateDescriptor delegateTemplateDescriptor = getDelegateTemplateDescriptor(configDescriptor);
    ConnectedSystemTemplate delegateTemplate = delegateTemplateDescriptor.createInstance();
    ConfigurationDescriptor newConfigDescriptor = delegateTemplate.getConfigurationDescriptor(configDescriptor,
        updatedProperty, executionContext);
    // The delegate's key is written back into the result, so later calls for this designer route
    // to the same delegate.
    String cstKey = delegateTemplateDescriptor.getKey();

    ConfigurationDescriptor.ConfigurationDescriptorBuilder configurationDescriptorBuilder = ConfigurationDescriptor
        .builder()
        .withTypes(newConfigDescriptor.getTypes().values())
        .withState(newConfigDescriptor.getRootState())
        .withConnectedSystemTemplateKey(cstKey);
    return configurationDescriptorBuilder.build();
  }

  private ConnectedSystemTemplateDescriptor getDelegateTemplateDescriptor(ConfigurationDescriptor configDescriptor) {
    // Without a configuration descriptor, fall back to the first template
    if (configDescriptor == null) {
      // Throws IndexOutOfBoundsException if the list is empty.
      return descriptors.get(0);
    }
    String connectedSystemTemplateKey = configDescriptor.getConnectedSystemTemplateKey();
    Optional<ConnectedSystemTemplateDescriptor> templateDescriptor = descriptors.stream()
        .filter(connectedSystemTemplateDescriptor -> connectedSystemTemplateDescriptor.getKey().equals(connectedSystemTemplateKey))
        .findFirst();
    if (templateDescriptor.isPresent()) {
      return templateDescriptor.get();
    }
    // This is also reached when the descriptor's key is null, because equals(null) never matches.
    throw new IllegalStateException("Cannot find connected system template for key: " + connectedSystemTemplateKey);
  }

  /**
   * Unchecked cast whose target type comes from the assignment. A delegate that does not implement
   * that interface fails with ClassCastException at the caller, not here.
   */
  private <T> T getDelegateTemplate(ConfigurationDescriptor configDescriptor) {
    ConnectedSystemTemplateDescriptor templateDescriptor = getDelegateTemplateDescriptor(configDescriptor);
    return (T) templateDescriptor.createInstance();
  }

  @Override
  public void close() throws Exception {
    // Do nothing
  }
}
