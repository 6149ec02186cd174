package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

/**
 * Class containing methods used for generating {@link TemplateId} objects from {@link ConnectedSystemTemplate},
 * {@link IntegrationTemplate}s, and {@link ClientApi}s using the ids provided in the respective {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId}
 * annotations.
 */
public final class IdGenerator {

  /**
   * SYSTEM_ID prefixes built-in templates and PLUGIN prefixes plugin templates; both go into raw,
   * unescaped segments.
   */
  private static final String SYSTEM_ID = "system";
  public static final String PLUGIN = "plugin";
  /**
   * Integration templates and client APIs must leave majorVersion at this value, because they
   * inherit the version of their connected system id.
   */
  private static final int DEFAULT_MAJOR_VERSION = 1;

  private IdGenerator() {
    // ends instantiation
  }

  /**
   * Creates a {@link TemplateId} for a plugin-contributed {@link ConnectedSystemTemplate} as a function of both the plugin bundle key and the id
   * provided in the respective {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId} annotation.
   *
   * @param templateClass cst whose id should be generated
   * @param pluginKey bundle plugin key
   * @return valid {@link TemplateId} object
   */
  public static TemplateId getPluginConnectedSystemTemplateId(Class<? extends ConnectedSystemTemplate> templateClass, String pluginKey) {
    // Example: plugin key "myPlugin" with annotation name "crm" and majorVersion 2 gives segments
    // plugin, myPlugin, crm with version 2.
    int versionFromAnnotation = getMajorVersionFromAnnotation(templateClass);
    return TemplateId.builder()
        .withRawSegment(PLUGIN)
        .withEscapedSegment(pluginKey)
        .withEscapedSegment(getStringIdFromAnnotation(templateClass))
        .withVersion(versionFromAnnotation)
        .build();

  }

  /**
   * Creates a {@link TemplateId} for a non-plugin-contributed {@link ConnectedSystemTemplate} as a function of the id
   * provided in the respective {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId} annotation.
   *
   * @param templateClass cst whose id should be generated
   * @return valid {@link TemplateId} object
   */
  public static TemplateId getNonPluginConnectedSystemTemplateId(Class<? extends ConnectedSystemTemplate> templateClass) {
    String stringId = getStringIdFromAnnotation(templateClass);
    int version = getMajorVersionFromAnnotation(templateClass);
    return TemplateId.builder()
        .withRawSegment(SYSTEM_ID)
        .withEscapedSegment(stringId)
        .withVersion(version)
        .build();
  }

  /**
   * Creates a {@link TemplateId} for a {@link IntegrationTemplate} as a function of the id
   * provided in the respective {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId} annotation and the {@link ConnectedSystemTemplate}
   * to which it is to be associated.
   *
   * @param templateClass integration template whose id should be generated
   * @param connectedSystemTemplateId {@link ConnectedSystemTemplate} to which the integration should be associated
   * @return valid {@link TemplateId} object
   * @throws InvalidTemplateIdException thrown if {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId}
   * annotation provides a value for major version which is different than the default
   */
  public static TemplateId getPostfixIntegrationTemplateId(Class<? extends IntegrationTemplate> templateClass,
      TemplateId connectedSystemTemplateId, IntegrationTemplateRequestPolicy templateType) {
    // Appends the request policy's enum name as a raw segment after the integration id. A null
    // policy fails at name().
    TemplateId templateId = getIntegrationTemplateId(templateClass, connectedSystemTemplateId);
    return templateId.toBuilder()
        .withRawSegment(templateType.name())
        .build();
  }

  /**
   * Creates a {@link TemplateId} for a {@link IntegrationTemplate} as a function of the id
   * provided in the respective {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId} annotation and the {@link ConnectedSystemTemplate}
   * to which it is to be associated.
   *
   * @param templateClass integration template whose id should be generated
   * @param connectedSystemTemplateId {@link ConnectedSystemTemplate} to which the integration should be associated
   * @return valid {@link TemplateId} object
   * @throws InvalidTemplateIdException thrown if {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId}
   * annotation provides a value for major version which is different than the default
   */
  public static TemplateId getIntegrationTemplateId(Class<? extends IntegrationTemplate> templateClass,
      TemplateId connectedSystemTemplateId) {
    // Checked before building, so an integration declaring its own major version fails instead of
    // quietly taking the parent's.
    throwIfVersionProvided(templateClass);
    String integrationTemplateId = getStringIdFromAnnotation(templateClass);
    // toBuilder starts from the parent id, so the connected system's segments and version carry
    // over, and the integration name becomes one more escaped segment.
    return connectedSystemTemplateId.toBuilder()
        .withEscapedSegment(integrationTemplateId)
        .build();
  }

  /**
   * Creates a {@link TemplateId} for a {@link ClientApi} as a function of the id
   * provided in the respective {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId} annotation and the {@link ConnectedSystemTemplate}
   * to which it is to be associated.
   *
   * @param clientApiClass client api whose id should be generated
   * @param connectedSystemTemplateId {@link ConnectedSystemTemplate} to which the client api should be associated
   * @return valid {@link TemplateId} object
   * @throws InvalidTemplateIdException thrown if {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId}
   * annotation provides a value for major version which is different than the default
   */
  public static TemplateId getClientApiId(Class<? extends ClientApi> clientApiClass,
      TemplateId connectedSystemTemplateId) {
    throwIfVersionProvided(clientApiClass);
    return connectedSystemTemplateId.toBuilder()
        .withEscapedSegment(getStringIdFromAnnotation(clientApiClass))
        .build();
  }

  /**
   * Retrieves the {@link com.talsatra.connectedsystems.templateframework.sdk.TemplateId#name()} field from the annotation on the provided class.
   *
   * @param templateClass class to retrieve string id from
   * @return string identifier for the provided template
   */
  public static String getStringIdFromAnnotation(Class<?> templateClass) {
    com.talsatra.connectedsystems.templateframework.sdk.TemplateId annotation = getTemplateIdAnnotation(templateClass);
    return annotation.name();
  }

  private static int getMajorVersionFromAnnotation(Class<?> templateClass) {
    com.talsatra.connectedsystems.templateframework.sdk.TemplateId annotation = getTemplateIdAnnotation(templateClass);
    return annotation.majorVersion();
  }

  private static void throwIfVersionProvided(Class<?> templateClass) {
    com.talsatra.connectedsystems.templateframework.sdk.TemplateId annotation = getTemplateIdAnnotation(templateClass);
    // Only classes that are not connected system templates are restricted; a
    // ConnectedSystemTemplate class may declare any majorVersion.
    if (annotation.majorVersion() != DEFAULT_MAJOR_VERSION && !ConnectedSystemTemplate.class.isAssignableFrom(templateClass)) {
      throw new InvalidTemplateIdException("IntegrationTemplates and ClientAPIs should not provide a major version in the TemplateId annotation. "
          + "IntegrationTemplates and ClientAPIs use the major version from the associated connected system.");
    }
  }

  private static com.talsatra.connectedsystems.templateframework.sdk.TemplateId getTemplateIdAnnotation(Class<?> templateClass) {
    // Every id lookup goes through here, so a class without the annotation fails with
    // TemplateIdMissingException rather than a NullPointerException.
    com.talsatra.connectedsystems.templateframework.sdk.TemplateId annotation =
        templateClass.getAnnotation(com.talsatra.connectedsystems.templateframework.sdk.TemplateId.class);
    if (annotation == null) {
      throw new TemplateIdMissingException(templateClass);
    }
    return annotation;
  }
}
