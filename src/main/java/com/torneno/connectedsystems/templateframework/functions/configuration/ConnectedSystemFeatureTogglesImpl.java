/*
 * Backs the toggle interface with the platform FeatureToggles store, reading each switch by a
 * fixed key and passing a hard-coded fallback value along with it. Two answers come from other
 * sources. Plugin template ids are checked against the plugins configuration. The EPEx switch is
 * read from a dedicated FeatureToggles method rather than by key. Both collaborators are set once
 * in the constructor and are only read afterwards.
 */
package com.torneno.connectedsystems.templateframework.functions.configuration;

import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.core.configuration.FeatureToggles;

public class ConnectedSystemFeatureTogglesImpl implements ConnectedSystemFeatureToggles {

    private final ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration;

    private final FeatureToggles featureToggles;
  
    public ConnectedSystemFeatureTogglesImpl(
        FeatureToggles featureToggles,
        ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration) {
      this.featureToggles = featureToggles;
      this.connectedSystemPluginsConfiguration = connectedSystemPluginsConfiguration;
    }

    @Override
    public boolean isSkipStoredFormTransformationEnabled() {
        return featureToggles.getBoolean("cspFramework.skipStoredFormTransformation.enabled", false);
    }

    @Override
    public boolean isMultiAuthEnabled() {
      // Several fallbacks here differ from the interface defaults: multi-auth, OpenAPI, AML, LUIS,
      // Google NL, client API, plugin template registration, read-your-own-writes and data source
      // creation pass true here, while the interface's own bodies return false.
      return featureToggles.getBoolean("cspFramework.multiAuth.enabled", true);
    }

    @Override
    public boolean isOpenApiEnabled() {
      return featureToggles.getBoolean("integrationOpenApi.enabled", true);
    }

    @Override
    public boolean isCstfTestEnabled() {
      return featureToggles.getBoolean("integrationCstfTest.enabled", false);
    }

    @Override
    public boolean isAmlEnabled() {
      return featureToggles.getBoolean("integrationAmazonMachineLearning.enabled", true);
    }

    @Override
    public boolean isCstSdkPluginTemplateIdEnabled(String pluginTemplateId) {
      // Unlike the keyed toggles, this consults the plugins configuration, so the answer can
      // differ from one template id to another instead of being one global switch.
      return connectedSystemPluginsConfiguration.isCstSdkPluginTemplateIdEnabled(pluginTemplateId);
    }
  
    @Override
    public boolean isLuisEnabled() {
      return featureToggles.getBoolean("integrationAzureLuis.enabled", true);
    }

    @Override
    public boolean isGoogleNLEnabled() {
      return featureToggles.getBoolean("integrationGoogleNL.enabled", true);
    }

    @Override
    public boolean isClientApiEndpointEnabled() {
      return featureToggles.getBoolean("clientApi.enabled", true);
    }

    @Override
    public boolean isPluginTemplateRegistrationEnabled() {
      return featureToggles.getBoolean("cstSdk.pluginTemplates.enabled", true);
    }

    @Override
    public boolean isRecordReadYourOwnWritesEnabled() {
      return featureToggles.getBoolean("cspFramework.readYourOwnWrites.enabled", true);
    }

    @Override
    public boolean isDataSourceConnectedSystemCreationEnabled() {
      return featureToggles.getBoolean("cstSdk.dataSources.creation.enabled", true);
    }

    @Override
    public boolean isDataSourceConnectedSystemPluginCheckEnabled() {
      return featureToggles.getBoolean("cstSdk.dataSources.plugincheck.enabled", true);
    }

    @Override
    public boolean isTraceParentEnabled() {
      return featureToggles.getBoolean("integrations.traceparent.enabled", false);
    }

    @Override
    public boolean isJdbcConnectedSystemUuidFieldMigrationEnabled() {
      return featureToggles.getBoolean("jdbcConnectedSystem.uuidFieldMigration.enabled", true);
    }

    @Override
    public boolean isEPExEnabled() {
      // No key or fallback is involved here; the result is whatever FeatureToggles reports for the
      // EPEx runtime.
      return featureToggles.isEPExRuntimeEnabled();
    }
  
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
      // Passes any key and fallback straight through, which lets callers read toggles that have no
      // dedicated method in this class.
      return featureToggles.getBoolean(key, defaultValue);
    }
  }
