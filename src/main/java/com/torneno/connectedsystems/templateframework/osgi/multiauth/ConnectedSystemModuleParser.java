/*
 * Turns a connected system module's XML into a ConnectedSystemXml, with one
 * ConnectedSystemVersionXml per version element holding the connected-system, integration and
 * client-api templates found under it. Every query runs XPath over a fresh copy of the
 * descriptor's manifest. Each template's class attribute is loaded through the descriptor's plugin
 * and statically initialised. Missing required attributes, bad request policies, a
 * read-your-own-writes flag on a read template and classes that fail to load all stop parsing with
 * an exception.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ClientApiTemplateXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemTemplateXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemVersionXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemXml;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.IntegrationTemplateXml;
import com.google.common.collect.ImmutableMap;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ConnectedSystemModuleParser {
  private final ConnectedSystemModuleDescriptor moduleDescriptor;
  private final static Logger LOG = Logger.getLogger(ConnectedSystemModuleParser.class);
  /**
   * Maps each template element name to a constructor for its XML holder; the callers cast the
   * result to the type that matches the element name they pass.
   */
  private static final Map<String, Supplier<?>> XML_TYPE_TO_CLASS =
      ImmutableMap.<String, Supplier<?>>builder()
          .put("connected-system-template", ConnectedSystemTemplateXml::new)
          .put("integration-template", IntegrationTemplateXml::new)
          .put("client-api", ClientApiTemplateXml::new)
          .build();
  private static final String FAILED_TO_LOAD_CLASS = "Failed to load class %s";
  private static String FAILED_TO_INSTALL = "Failed to install plugin, %s: ";

  public static final String ILLEGAL_REQUEST_POLICY =
      "Invalid request-policy found in integration template: %s in plugin: %s. Valid values are \"read\", \"write\", and \"read_and_write\".";

  public static final String SUPPORTS_RYOW_INCOMPATIBLE =
      "The \"support-read-your-own-writes\" flag can only be enabled for integration templates that have either have a request policy of \"write\" or \"read_and_write\", but found \"read\" request policy in integration template: %s in plugin: %s.";

  /**
   * Arguments are plugin key, element name and attribute name. For example, plugin p,
   * integration-template and class give "Failed to install plugin, p: integration-template must
   * contain a class attribute".
   */
  public static final String MISSING_REQUIRED_ATTRIBUTE =
      FAILED_TO_INSTALL + "%s must contain a %s attribute";


  public static final String NO_REQUEST_POLICY_ERROR =
      "The request-policy attribute on the %s integration-template in the %s connected-system is not specified.";

  public ConnectedSystemModuleParser(ConnectedSystemModuleDescriptor moduleDescriptor) {
    this.moduleDescriptor = moduleDescriptor;
  }

  public String getPluginKey(){
    return moduleDescriptor.getPluginKey();
  }

  public ConnectedSystemModuleDescriptor getModuleDescriptor() {
    return moduleDescriptor;
  }

  public ConnectedSystemXml getConnectedSystemXmlData() {
    ConnectedSystemXml csXml = new ConnectedSystemXml();
    // Takes the first key found; if no connected-system element has a key attribute, the list is
    // empty and get(0) throws IndexOutOfBoundsException.
    String connectedSystemKey = extractAttribute("connected-system", "key").get(0);
    csXml.setKey(connectedSystemKey);
    boolean validateOnImport = getValidateOnImportAttribute();
    csXml.setValidateOnImport(validateOnImport);

    // Selects version elements that are direct children of a connected-system element at or below
    // the manifest root.
    List<Node> versionNodes =
        getNodesFromRoot(String.format("descendant-or-self::%s/%s", "connected-system", "version"));

    List<ConnectedSystemVersionXml> connectedSystemVersionXmls = new ArrayList<>();
    for (Node versionNode : versionNodes) {
      ConnectedSystemVersionXml versionXml = new ConnectedSystemVersionXml();

      List<ConnectedSystemTemplateXml> cstTemplateXmls = new ArrayList<>();
      List<IntegrationTemplateXml> integTemplateXmls = new ArrayList<>();
      List<ClientApiTemplateXml> clientApiXmls = new ArrayList<>();

      cstTemplateXmls = getCstTemplateXml(versionNode, cstTemplateXmls);
      integTemplateXmls = getIntegrationTemplateXml(connectedSystemKey, versionNode, integTemplateXmls);
      clientApiXmls = getClientApiTemplateXml(versionNode, clientApiXmls);

      versionXml.setConnectedSystemTemplates(cstTemplateXmls);
      versionXml.setIntegrationTemplates(integTemplateXmls);
      versionXml.setClientApiTemplates(clientApiXmls);
      // A version without major-version counts as 1; a non-numeric value throws
      // NumberFormatException.
      int majorVersion = Integer.parseInt(getOptionalAttribute((Element) versionNode, "major-version", "1"));
      versionXml.setMajorVersion(majorVersion);

      connectedSystemVersionXmls.add(versionXml);
    }
    csXml.setConnectedSystemVersions(connectedSystemVersionXmls);
    return csXml;
  }

  /**
   * Collects the given attribute's value from every matching tag in the manifest, in document
   * order; the list is empty when none have it.
   */
  private List<String> extractAttribute(String tag, String attribute) {
    List<String> classNames = new ArrayList<>();
    getNodesFromRoot(String.format("descendant-or-self::%s/@%s", tag, attribute))
        .forEach(node -> classNames.add(((Attribute) node).getValue()));
    return classNames;
  }

  /**
   * Adds to and returns the given list; each template needs both key and class attributes.
   */
  private List<ConnectedSystemTemplateXml> getCstTemplateXml(Node versionNode, List<ConnectedSystemTemplateXml> templateXmls) {
    String templateType = "connected-system-template";

    List<Node> nodes = getNodesByTemplateType(versionNode, templateType);
    for (Node node : nodes) {
      ConnectedSystemTemplateXml templateXml =
          (ConnectedSystemTemplateXml) XML_TYPE_TO_CLASS.get(templateType).get();

      String key = getRequiredAttribute(node, templateType, "key");
      templateXml.setKey(key);
      Class<?> clazz = loadClass(getRequiredAttribute(node, templateType, "class"));
      templateXml.setTemplateClass(clazz);
      templateXmls.add(templateXml);
    }
    return templateXmls;
  }

  private List<IntegrationTemplateXml> getIntegrationTemplateXml(String connectedSystemKey, Node versionNode,  List<IntegrationTemplateXml> templateXmls) {
    String templateType = "integration-template";

    List<Node> nodes = getNodesByTemplateType(versionNode, templateType);
    for (Node node : nodes) {
      IntegrationTemplateXml templateXml = (IntegrationTemplateXml) XML_TYPE_TO_CLASS.get(templateType).get();

      String integrationTemplateKey = getRequiredAttribute(node, templateType, "key");
      templateXml.setKey(integrationTemplateKey);
      // Both are read raw and are null when the attribute is absent.
      String requestPolicyValue = ((Element) node).attributeValue("request-policy");
      String supportsRYOWValue = ((Element) node).attributeValue("support-read-your-own-writes");

      IntegrationTemplateRequestPolicy requestPolicy;
      try {
        // A missing policy throws a RuntimeException, which the catch below does not intercept
        // since it only handles IllegalArgumentException.
        if (requestPolicyValue == null) {
          throw new RuntimeException(String.format(NO_REQUEST_POLICY_ERROR, integrationTemplateKey, connectedSystemKey));
        }
        // Matching ignores case, so "read_and_write" becomes READ_AND_WRITE; a name with no
        // matching constant throws IllegalArgumentException, which is rethrown with the template
        // and plugin keys.
        requestPolicy = IntegrationTemplateRequestPolicy.valueOf(requestPolicyValue.toUpperCase());
        templateXml.setRequestPolicy(requestPolicy);
      } catch (IllegalArgumentException e) {
        String msg = String.format(ILLEGAL_REQUEST_POLICY, integrationTemplateKey, getPluginKey());
        throw new IllegalArgumentException(msg);
      }

      Class<?> clazz = loadClass(getRequiredAttribute(node, templateType, "class"));

      // An absent value or anything other than a case-insensitive "true" gives false, so only an
      // explicit true on a READ template is rejected.
      boolean supportsRYOW = Boolean.parseBoolean(supportsRYOWValue);
      if (IntegrationTemplateRequestPolicy.READ.equals(requestPolicy) && supportsRYOW) {
        String msg = String.format(SUPPORTS_RYOW_INCOMPATIBLE,integrationTemplateKey, getPluginKey());
        throw new IllegalArgumentException(msg);
      }
      templateXml.setSupportsRYOW(supportsRYOW);
      templateXml.setTemplateClass(clazz);
      templateXmls.add(templateXml);
    }
    return templateXmls;
  }

  private List<ClientApiTemplateXml> getClientApiTemplateXml(Node versionNode,  List<ClientApiTemplateXml> templateXmls) {
    String templateType = "client-api";

    List<Node> nodes = getNodesByTemplateType(versionNode, templateType);
    for (Node node : nodes) {
      ClientApiTemplateXml templateXml = (ClientApiTemplateXml) XML_TYPE_TO_CLASS.get(templateType).get();

      String key = getRequiredAttribute(node, templateType, "key");
      templateXml.setKey(key);
      Class<?> clazz = loadClass(getRequiredAttribute(node, templateType, "class"));
      templateXml.setTemplateClass(clazz);
      templateXmls.add(templateXml);
    }
    return templateXmls;
  }

  /**
   * Null means the attribute is absent; an empty value passes.
   */
  private String getRequiredAttribute(Node node, String templateType, String attributeName) {
    String attributeValue = ((Element) node).attributeValue(attributeName);
    if (attributeValue == null) {
      String msg = String.format(MISSING_REQUIRED_ATTRIBUTE, getPluginKey(), templateType, attributeName);
      throw new RuntimeException(msg);
    }
    return attributeValue;
  }

  private String getOptionalAttribute(Element node, String attributeName, String defaultValue) {
    String value = node.attributeValue(attributeName);
    if (value == null) {
      return defaultValue;
    }
    return value;
  }

  private Class<?> loadClass(String className) {
    try {
      // The plugin resolves the name, with this class passed as the calling class; a null result
      // is treated as failure.
      Class<?> clazz = moduleDescriptor.getPlugin().loadClass(className, getClass());

      if (clazz == null) {
        String msg = String.format(FAILED_TO_LOAD_CLASS, className);
        throw new RuntimeException(msg);
      }

      // Runs Class.forName with initialize set to true, under a context holding only the loaded
      // class's protection domain, so its static initialiser runs now with that domain's
      // permissions. A ClassNotFoundException or ExceptionInInitializerError becomes a
      // RuntimeException.
      AccessControlContext contextToApply = new AccessControlContext(new ProtectionDomain[]{clazz.getProtectionDomain()});
      AccessController.doPrivileged((PrivilegedAction<Class>) () -> {
        try {
          return Class.forName(className, true, clazz.getClassLoader());
        } catch (ClassNotFoundException | ExceptionInInitializerError e) {
          throw new RuntimeException(e);
        }
      }, contextToApply);
      // The class from the plugin is returned; the forName result only serves to trigger
      // initialisation.
      return clazz;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  private List<Node> getNodesFromRoot(String xPathExpression) {
    // getModuleManifest returns a new copy, so each query reads a separate copy of the element.
    return getNodes(xPathExpression, moduleDescriptor.getModuleManifest());
  }

  private List<Node> getNodesByTemplateType(Node versionNode, String templateType) {
    // Works relative to the given version node; for example,
    // "descendant-or-self::version/client-api" picks the client-api children of that version
    // element.
    return getNodes(String.format("descendant-or-self::%s/%s", "version", templateType), versionNode);
  }

  private List<Node> getNodes(String xPathExpression, Node rootNode) {
    return DocumentHelper.createXPath(xPathExpression).selectNodes(rootNode);
  }

  private boolean getValidateOnImportAttribute() {
    List<String> validateOnImportList = extractAttribute("connected-system", "validate-on-import");
    // No validate-on-import attribute means false; otherwise the first value found decides, and
    // only a case-insensitive "true" gives true.
    if (validateOnImportList.isEmpty()) {
      return false;
    }
    return Boolean.parseBoolean(validateOnImportList.get(0));
  }
}
