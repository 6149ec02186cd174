/*
 * Checks a parsed ConnectedSystemXml before install. Major versions must be distinct across the
 * whole connected system, and within each version the keys of connected-system templates,
 * integration templates and client APIs must each be unique. Each validate call builds a fresh
 * delegate holding the plugin key and connected system, so no state carries over between calls.
 * The first problem found throws a RuntimeException; integration template classes still carrying
 * the IntegrationTemplateType annotation only get a logged warning.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ClientApiTemplateXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemTemplateXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemVersionXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.IntegrationTemplateXml;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConnectedSystemXmlValidator {
  private static final Logger LOG = Logger.getLogger(ConnectedSystemXmlValidator.class);
  private static String FAILED_TO_INSTALL = "Failed to install plugin, %s: ";

  public static final String SAME_MAJOR_VERSION =
      FAILED_TO_INSTALL + "Found duplicate major versions in the connected system, %s.";

  public static final String SAME_KEY =
      FAILED_TO_INSTALL + "Found duplicate %s key in connected system, %s: %s";

  public static final String DEPRECATED_REQUEST_POLICY_ANNOTATION =
      "@IntegrationTemplateType annotation is deprecated. The request-policy attribute on the integration-template %s for the connected system %s is used instead";

  /**
   * Package-private, so only code in this package can build a validator.
   */
  ConnectedSystemXmlValidator() {
  }

  public void validate(String pluginKey, ConnectedSystemXml connectedSystem) {
    ValidatorDelegate validatorDelegate = new ValidatorDelegate(pluginKey, connectedSystem);
    validatorDelegate.validate();
  }

  private static class ValidatorDelegate {
    private final String pluginKey;
    private final ConnectedSystemXml connectedSystem;

    ValidatorDelegate(String pluginKey, ConnectedSystemXml connectedSystem) {
      this.pluginKey = pluginKey;
      this.connectedSystem = connectedSystem;
    }

    void validate() {
      validateVersions();
    }

    /**
     * Duplicate major versions are checked across all versions before any per-version key check,
     * so that error wins when both problems exist.
     */
    private void validateVersions() {
      validateDuplicateVersions();
      for (ConnectedSystemVersionXml version : connectedSystem.getConnectedSystemVersions()) {
        validateConnectedSystemTemplates(version.getConnectedSystemTemplates());
        validateIntegrationTemplates(version.getIntegrationTemplates());
        validateIntegrationRequestPolicy(version.getIntegrationTemplates());
        validateClientApis(version.getClientApiTemplates());
      }
    }

    /**
     * Two version elements with no major-version attribute both parse as 1 and are rejected here.
     */
    private void validateDuplicateVersions() {
      Set<Integer> majorVersions = new HashSet<>();
      for (ConnectedSystemVersionXml version : connectedSystem.getConnectedSystemVersions()) {
        int majorVersion = version.getMajorVersion();
        if (majorVersions.contains(majorVersion)) {
          String msg = String.format(SAME_MAJOR_VERSION, pluginKey, connectedSystem.getKey());
          throw new RuntimeException(msg);
        }
        majorVersions.add(majorVersion);
      }
    }

    /**
     * Keys are compared within one version's list only, so the same key may appear in another
     * version or under another template type.
     */
    private void validateConnectedSystemTemplates(
        List<ConnectedSystemTemplateXml> connectedSystemTemplate) {
      Set<String> keys = new HashSet<>();

      for (ConnectedSystemTemplateXml template: connectedSystemTemplate) {
        String key = template.getKey();
        if (keys.contains(key)) {
          // Arguments fill plugin key, template kind, connected system key and repeated key, e.g.
          // "Failed to install plugin, p: Found duplicate connected-system-template key in
          // connected system, cs: k".
          String msg = String.format(SAME_KEY, pluginKey, "connected-system-template", connectedSystem.getKey(), template.getKey());
          throw new RuntimeException(msg);
        }
        keys.add(key);
      }
    }

    private void validateIntegrationTemplates(
        List<IntegrationTemplateXml> integrationTemplates) {
      Set<String> keys = new HashSet<>();

      for (IntegrationTemplateXml template: integrationTemplates) {
        String key = template.getKey();
        if (keys.contains(key)) {
          String msg = String.format(SAME_KEY, pluginKey, "integration-template", connectedSystem.getKey(), template.getKey());
          throw new RuntimeException(msg);
        }
        keys.add(key);
      }
    }

    private void validateClientApis(
        List<ClientApiTemplateXml> clientApis) {
      Set<String> keys = new HashSet<>();

      for (ClientApiTemplateXml template: clientApis) {
        String key = template.getKey();
        if (keys.contains(key)) {
          String msg = String.format(SAME_KEY, pluginKey, "client-api", connectedSystem.getKey(), template.getKey());
          throw new RuntimeException(msg);
        }
        keys.add(key);
      }
    }

    /**
     * Never throws; the request policy comes from the XML attribute and is checked by the parser,
     * so this only flags use of the annotation.
     */
    private void validateIntegrationRequestPolicy(
        List<IntegrationTemplateXml> integrationTemplates) {
      for (IntegrationTemplateXml template : integrationTemplates) {
        Class clazz = template.getTemplateClass();
        if (clazz.isAnnotationPresent(IntegrationTemplateType.class)) {
          // Warn that the IntegrationTemplateType annotation is deprecated.
          LOG.warn(String.format(DEPRECATED_REQUEST_POLICY_ANNOTATION, template.getKey(), connectedSystem.getKey()));
        }
      }
    }
  }
}
