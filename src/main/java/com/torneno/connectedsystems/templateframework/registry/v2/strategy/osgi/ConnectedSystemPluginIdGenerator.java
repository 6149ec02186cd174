/*
 * Builds plugin TemplateIds. Each id begins with the raw segment "plugin", followed by the escaped
 * plugin key and connected system key, and carries the given major version. Integration and client
 * API ids add one more escaped key.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.osgi;

import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

public class ConnectedSystemPluginIdGenerator {

  public TemplateId getConnectedSystemTemplateId(String pluginKey, String connectedSystemKey, int majorVersion) {
    return TemplateId.builder()
        .withRawSegment("plugin")
        .withEscapedSegment(pluginKey)
        .withEscapedSegment(connectedSystemKey)
        .withVersion(majorVersion)
        .build();
  }

  public TemplateId getIntegrationTemplateId(String pluginKey, String connectedSystemKey, String integrationKey, int majorVersion) {
    return TemplateId.builder()
        .withRawSegment("plugin")
        .withEscapedSegment(pluginKey)
        .withEscapedSegment(connectedSystemKey)
        .withEscapedSegment(integrationKey)
        .withVersion(majorVersion)
        .build();
  }

  /**
   * This builds the same shape as getIntegrationTemplateId, so an integration and a client API
   * with equal keys under the same plugin and system get equal ids.
   */
  public TemplateId getClientApiTemplateId(String pluginKey, String connectedSystemKey, String clientApiKey, int majorVersion) {
    return TemplateId.builder()
        .withRawSegment("plugin")
        .withEscapedSegment(pluginKey)
        .withEscapedSegment(connectedSystemKey)
        .withEscapedSegment(clientApiKey)
        .withVersion(majorVersion)
        .build();
  }

  public TemplateId getPostfixIntegrationTemplateId(TemplateId integrationTemplateId,
      IntegrationTemplateRequestPolicy templateType) {
    // READ_AND_WRITE is rejected. Any other policy's enum name is appended as a raw segment. A
    // null policy passes this check and then fails on name().
    if (IntegrationTemplateRequestPolicy.READ_AND_WRITE.equals(templateType)) {
      throw new IllegalArgumentException("Invalid integration template request policy " + IntegrationTemplateRequestPolicy.READ_AND_WRITE);
    }
    return integrationTemplateId.toBuilder()
        .withRawSegment(templateType.name())
        .build();
  }

}
