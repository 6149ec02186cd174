/*
 * Wraps a legacy template, which describes connected-system and integration properties in one
 * configuration, so it can serve as both the connected-system and integration template of the SDK.
 * The legacy template's getConnectedSystemKeys set splits the properties: the connected-system
 * view keeps only those keys, and the integration view drops them. To call the legacy template
 * with a full configuration, mergeConfigurationDescriptor filters each side, converts both to UI
 * dictionaries, merges them with CstfDictionaryMerger and converts back. Filtering rebuilds the
 * root state with FilteredStateGenerator so the state matches the trimmed types.
 */
package com.torneno.connectedsystems.templateframework.adapter;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.util.CstfDictionaryMerger;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

public final class LegacyConnectedSystemTemplateAdapter implements IntegrationTemplate, ConnectedSystemTemplate, TestableConnectedSystemTemplate {
  /**
   * The same legacy instance answers both connected-system and integration requests; every filter
   * reads its key set on each call rather than caching it.
   */
  private final LegacyConnectedSystemTemplate legacyConnectedSystemTemplate;
  private final Convert convert;

  public LegacyConnectedSystemTemplateAdapter(LegacyConnectedSystemTemplate legacyConnectedSystemTemplate, Convert convert) {
    this.legacyConnectedSystemTemplate = legacyConnectedSystemTemplate;
    this.convert = convert;
  }

  /**
   * Connected-system view: the legacy template sees the connected-system descriptor as given, and
   * its answer is then cut down to the connected-system keys.
   */
  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
    ConfigurationDescriptor updatedConfigDescriptor = legacyConnectedSystemTemplate.getConfigurationDescriptor(configDescriptor, updatedProperty, executionContext);
    return removeIntegrationProperties(updatedConfigDescriptor);
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                            ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                            PropertyPath updatedProperty,
                                                            ExecutionContext executionContext) {
    // With no integration descriptor yet, the legacy template builds a fresh descriptor from null
    // and the connected-system keys are stripped, giving an initial integration-only descriptor to
    // merge with.
    if (integrationConfigDescriptor == null) {
      ConfigurationDescriptor updatedConfigDescriptor = legacyConnectedSystemTemplate.getConfigurationDescriptor(null, updatedProperty,
                                                                                                                executionContext);
      integrationConfigDescriptor = removeCsProperties(updatedConfigDescriptor);
    }

    // The legacy template needs both halves together, so the connected-system values are merged in
    // before it recomputes; its result is stripped again so connected-system properties are not
    // returned as part of the integration.
    ConfigurationDescriptor mergedConfigurationDescriptor = mergeConfigurationDescriptor(connectedSystemConfigDescriptor,
                                                                                         integrationConfigDescriptor);
    ConfigurationDescriptor updatedConfigDescriptor = legacyConnectedSystemTemplate.getConfigurationDescriptor(mergedConfigurationDescriptor,
                                                                                                              updatedProperty, executionContext);
    return removeCsProperties(updatedConfigDescriptor);
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
          ExecutionContext executionContext) {
    // Execution gets the merged descriptor, so the legacy template sees connection values and
    // integration values in one configuration.
    ConfigurationDescriptor mergedConfigurationDescriptor = mergeConfigurationDescriptor(connectedSystemConfigDescriptor, integrationConfigDescriptor);
    return legacyConnectedSystemTemplate.execute(mergedConfigurationDescriptor, executionContext);
  }

  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {
    // Passed through to the legacy template without filtering or merging.
    return legacyConnectedSystemTemplate.testConnection(configDescriptor, executionContext);
  }

  private ConfigurationDescriptor removeCsProperties(ConfigurationDescriptor configurationDescriptor) {
    Set<String> connectedSystemKeys = legacyConnectedSystemTemplate.getConnectedSystemKeys();
    return removeProperties(configurationDescriptor, pd -> connectedSystemKeys.contains(pd.getKey()));
  }

  private ConfigurationDescriptor removeIntegrationProperties(ConfigurationDescriptor configurationDescriptor) {
    Set<String> connectedSystemKeys = legacyConnectedSystemTemplate.getConnectedSystemKeys();
    return removeProperties(configurationDescriptor, pd -> !connectedSystemKeys.contains(pd.getKey()));
  }

  /**
   * A null descriptor yields null. removeProperties changes the type descriptors in place, so the
   * input descriptor's types are filtered too; the root type is found by matching the root state's
   * unqualified type name, and get() throws NoSuchElementException if no type matches.
   */
  private ConfigurationDescriptor removeProperties(ConfigurationDescriptor configurationDescriptor, Predicate<PropertyDescriptor> filterProperties) {
    if (configurationDescriptor == null) {
      return null;
    }
    PropertyState rootState = configurationDescriptor.getRootState();
    Collection<LocalTypeDescriptor> filteredTypes = configurationDescriptor.getTypes().values();
    filteredTypes.forEach(type -> type.removeProperties(filterProperties));
    String topLevelTypeName = rootState.getType().getUnqualifiedTypeName();
    LocalTypeDescriptor rootTypeDescriptor = filteredTypes.stream().filter(type -> topLevelTypeName.equals(type.getName())).findFirst().get();
    // The old state can still hold values for removed keys, so the state is regenerated against
    // the filtered types.
    PropertyState filteredState = getFilteredState(filteredTypes, rootState, rootTypeDescriptor);
    // The template key is copied so the rebuilt descriptor still names the same template.
    return ConfigurationDescriptor.builder()
            .withTypes(filteredTypes)
            .withState(filteredState)
            .withConnectedSystemTemplateKey(configurationDescriptor.getConnectedSystemTemplateKey())
            .build();
  }

  private PropertyState getFilteredState(Collection<LocalTypeDescriptor> types, PropertyState rootState, LocalTypeDescriptor rootType) {
    StateGenerator stateGenerator = new FilteredStateGenerator(types);
    return stateGenerator.generateFromExistingState(rootType, rootState);
  }

  private ConfigurationDescriptor mergeConfigurationDescriptor(ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                               ConfigurationDescriptor integrationConfigDescriptor) {
    // Each side is filtered first so a key survives only in the half that owns it; for example, a
    // connected-system key is kept only from the connected-system descriptor, even if the
    // integration descriptor also carried it.
    ConfigurationDescriptor filteredCSDescriptor = removeIntegrationProperties(connectedSystemConfigDescriptor);
    ConfigurationDescriptor filteredIntegrationDescriptor = removeCsProperties(integrationConfigDescriptor);
    Value<Dictionary> connectedSystemUiForm = convert.fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(
            filteredCSDescriptor);
    Value<Dictionary> integrationUiForm = convert.fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(
            filteredIntegrationDescriptor);
    // A new merger is created per call; it combines the two UI-form dictionaries before the result
    // is converted back to the Java form.
    Value<Dictionary> mergedConfigurationDescriptor = new CstfDictionaryMerger().merge(connectedSystemUiForm, integrationUiForm);
    return convert.fromUIForm().toJavaConfigurationForm().convertConfigurationDescriptor(mergedConfigurationDescriptor);
  }
}
