/*
 * Decides whether a connected system template is enabled from the templateId.enabled property of
 * the conf.cstSdk configuration bundle. A HOME value defers to feature toggles, templates flagged
 * by MessageIntegrationUtils are off unless the value is exactly ON, and every other template is
 * on unless the value is exactly OFF.
 */
package com.torneno.connectedsystems;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.connectedsystems.templateframework.templates.messageintegrations.MessageIntegrationUtils;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

public class ConnectedSystemPluginsConfigurationImpl extends AbstractConfiguration implements ConnectedSystemPluginsConfiguration {
  private static final String CSP_SDK_CONF_BUNDLE = "conf.cstSdk";

  public ConnectedSystemPluginsConfigurationImpl() {
    super(CSP_SDK_CONF_BUNDLE, true);
  }

  @Override
  public boolean isCstSdkPluginTemplateIdEnabled(String templateId) {
    String configValue = getProperty(templateId, "enabled");
    if (PluginConfigurationStatus.HOME.name().equals(configValue)) {
      return isCiSiteOrHome();
    }
    if (MessageIntegrationUtils.isKafkaConnectedSystem(templateId)) {
      return PluginConfigurationStatus.ON.name().equals(configValue);
    }
    // Matching is exact and case-sensitive: any value other than exactly OFF, including lowercase
    // off or null, enables an unflagged template, while the same value disables a flagged one.
    return !PluginConfigurationStatus.OFF.name().equals(configValue);
  }

  @Override
  public String getProperty(String templateId, String key) {
    String featureToggle = String.format("%s.%s", templateId, key);
    return getString(featureToggle);
  }

  /**
   * True when either home features or engineering features are switched on in the feature toggle
   * configuration.
   */
  private boolean isCiSiteOrHome() {
    FeatureToggleConfiguration featureToggleConfiguration = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    return featureToggleConfiguration.areHomeFeaturesEnabled() || featureToggleConfiguration.enableTalsatraEngineeringFeatures();
  }

  enum PluginConfigurationStatus {
    ON,
    HOME,
    OFF
  }
}
