package com.torneno.connectedsystems.http.converter;

import com.torneno.connectedsystems.contracts.ConnectedSystemTemplateDataExpressionWriter;
import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.integration.object.OutboundIntegrationOutputsUtils;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.type.cdt.IntegrationOutput;
import com.torneno.type.cdt.OutboundIntegrationDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A utility class with helper methods for generating integration action expressions.
 */
public final class OutboundIntegrationExpressionWriter {


  /**
   * All three helpers are created once in the constructor and shared by every call on this
   * instance.
   */
  private final HttpExpressionWriter httpExpressionWriter;
  private final ConnectedSystemTemplateExpressionWriter templateExpressionWriter;
  private final MetadataFactory metadataFactory;

  /**
   * Constructor to initialize the required {@link HttpExpressionWriter} and
   * {@link ConnectedSystemTemplateExpressionWriter}
   * @param templateDataExpressionWriter The writer used by the
   * {@link ConnectedSystemTemplateExpressionWriter}.
   */
  public OutboundIntegrationExpressionWriter(final ConnectedSystemTemplateDataExpressionWriter templateDataExpressionWriter) {
    this.httpExpressionWriter = new HttpExpressionWriter();
    this.templateExpressionWriter = new ConnectedSystemTemplateExpressionWriter(templateDataExpressionWriter);
    this.metadataFactory = new MetadataFactory();
  }

  /**
   * Generates the corresponding integration action expression from a parameters
   * dictionary and various details about a generic connected system integration.
   *
   * @param parameters The parameters dictionary.
   * @param pluginId The plugin ID string.
   * @param isWrite True if this is a write integration.
   * @param connectedSystemUuid The connected system UUID string.
   * @param metadata The metadata associated with the integration.
   *
   * @return The generated (non-HTTP) integration action expression string.
   */
  public String toConnectedSystemFrameworkExecutionExpression(
      final Dictionary parameters,
      final String pluginId,
      final boolean isWrite,
      final String connectedSystemUuid,
      final OutboundIntegrationMetadata metadata
  ) {
    // The metadata must not be null, because it is serialized with toSail before it is handed to
    // the template writer.
    return templateExpressionWriter.toExpression(
        parameters,
        pluginId,
        connectedSystemUuid,
        isWrite,
        metadata.toSail());
  }

  /**
   * Generates the corresponding integration action expression from various details about an HTTP
   * integration, including shared config.
   *
   * @param sharedParameters The shared parameters dictionary.
   * @param parameters The parameters dictionary.
   * @param isWrite True if this is a write integration.
   * @param connectedSystemUuid The connected system UUID string.
   * @param integrationOutputs The integration outputs to be used to set up
   *        the overriding of error handling.
   * @param metadata The metadata associated with the integration.
   *
   * @return The generated HTTP integration action expression string.
   */
  public String toExpression(
      final Dictionary sharedParameters,
      final Dictionary parameters,
      final boolean isWrite,
      final String connectedSystemUuid,
      final List<IntegrationOutput> integrationOutputs,
      final OutboundIntegrationMetadata metadata) {
    return httpExpressionWriter.toExpression(
        sharedParameters,
        parameters,
        isWrite,
        connectedSystemUuid,
        integrationOutputs,
        metadata.toSail());
  }

  /**
   * Generates an integration action expression given a record representation
   * of an outbound integration.
   *
   * @param integrationRecord The outbound integration as a record value.
   *
   * @return The generated integration action expression string.
   */
  public String generateExecutionExpressionFromSail(final com.torneno.core.data.Record integrationRecord) {
    // A blank type or "system.http" selects the HTTP path. Any other type is treated as a
    // connected system plugin ID.
    final String integrationType = (String) integrationRecord.get("integrationType");
    // Both paths need the parameters, so they are read before branching. The record must hold a
    // Variant wrapping a Dictionary under this key.
    final Dictionary parameters = getNestedDictionaryFromValue(integrationRecord, "parameters");
    final String connectedSystemUuid = (String) integrationRecord.get("connectedSystemUuid");
    // Booleans are stored in the record as integer flags, so a missing value counts as false.
    final boolean isWrite = Constants.BOOLEAN_TRUE.equals(integrationRecord.get("isWrite"));
    final OutboundIntegrationMetadata metadata = metadataFactory.get(integrationRecord);

    if (isConnectedSystemFrameworkType(integrationType)) {
      return toConnectedSystemFrameworkExecutionExpression(
          parameters,
          integrationType,
          isWrite,
          connectedSystemUuid,
          metadata);
    }

    // Shared parameters are read only on the HTTP path; the connected system framework path never
    // uses them.
    final Dictionary sharedParameters = getNestedDictionaryFromValue(integrationRecord, "sharedParameters");
    final com.torneno.core.data.Record[] integrationOutputs =
        (com.torneno.core.data.Record[]) integrationRecord.get("integrationOutputs");

    // The flag is stored as an Integer. If it is absent, the value is null and counts as false.
    final Integer overrideErrorHandlingValue =
        (Integer) parameters.getAtKey("shouldOverrideErrorHandling");
    final boolean overrideErrorHandling = Constants.BOOLEAN_TRUE.equals(overrideErrorHandlingValue);

    // Stored outputs are converted only when error handling is overridden; otherwise the HTTP
    // writer gets an empty list. The content and CDT methods below pass their outputs as stored.
    final List<IntegrationOutput> integrationOutputsList = overrideErrorHandling
        ? OutboundIntegrationOutputsUtils.fromRecordArray(integrationOutputs)
        : new ArrayList<>();

    return toExpression(
        sharedParameters,
        parameters,
        isWrite,
        connectedSystemUuid,
        integrationOutputsList,
        metadata);
  }

  /**
   * Generates integration action expression from an
   * {@link com.torneno.rules.integrations.OutboundIntegration} object.
   *
   * @param integration The outbound integration.
   *
   * @return The generated integration action expression string.
   */
  public String generateExecutionExpressionFromContent(final OutboundIntegration integration) {
    // Both typed values become core Values here, and their dictionaries are taken with getValue
    // where they are used.
    final Value<Dictionary> sharedParams =
        API.typedValueToValue(integration.getSharedConfigParameters());
    final Value<Dictionary> params =
        API.typedValueToValue(integration.getConfigParameters());
    final boolean isWrite = integration.getIsWrite();
    final String connectedSystemUuid = integration.getConnectedSystemUuid();
    final String integrationType = integration.getIntegrationType();
    final OutboundIntegrationMetadata metadata = metadataFactory.get(integration);
    
    if (isConnectedSystemFrameworkType(integrationType)) {
      return toConnectedSystemFrameworkExecutionExpression(
          params.getValue(),
          integrationType,
          isWrite,
          connectedSystemUuid,
          metadata);
    }

    // Outputs are passed as stored, whatever the shouldOverrideErrorHandling parameter says.
    final List<IntegrationOutput> integrationOutputs =
        integration.getIntegrationOutputs();

    return toExpression(
        sharedParams.getValue(),
        params.getValue(),
        isWrite,
        connectedSystemUuid,
        integrationOutputs,
        metadata);
  }

  /**
   * Generates integration action expression from an CDT OutboundIntegrationDefinition instance.
   *
   * @param outboundIntegrationDefinition The integration definition.
   *
   * @return The generated integration action expression string.
   */
  public String generateExecuteExpressionFromCdt(final OutboundIntegrationDefinition outboundIntegrationDefinition) {
    // Parameters are converted before branching because both paths use them.
    final Dictionary parameters = (Dictionary) API.typedValueToCore(outboundIntegrationDefinition.getParameters());
    final String integrationType = outboundIntegrationDefinition.getIntegrationType();
    final boolean isWrite = outboundIntegrationDefinition.isIsWrite();
    final OutboundIntegrationMetadata metadata = metadataFactory.get(outboundIntegrationDefinition);

    if (isConnectedSystemFrameworkType(integrationType)) {
      // The integration type itself serves as the plugin ID.
      return toConnectedSystemFrameworkExecutionExpression(
          parameters,
          outboundIntegrationDefinition.getIntegrationType(),
          isWrite,
          outboundIntegrationDefinition.getConnectedSystemUuid(),
          metadata);
    }

    // Shared parameters are read only on the HTTP path.
    final Dictionary sharedParameters = (Dictionary) API.typedValueToCore(outboundIntegrationDefinition.getSharedParameters());
    final String connectedSystemUuid = outboundIntegrationDefinition.getConnectedSystemUuid();
    final List<IntegrationOutput> integrationOutputs = outboundIntegrationDefinition.getIntegrationOutputs();

    return toExpression(sharedParameters, parameters, isWrite, connectedSystemUuid, integrationOutputs, metadata);
  }

  private static Dictionary getNestedDictionaryFromValue(com.torneno.core.data.Record record, String key) {
    // A missing key makes getValue throw a NullPointerException, and a value of another shape
    // throws a ClassCastException.
    return (Dictionary) ((Variant) record.get(key)).getValue();
  }

  private boolean isConnectedSystemFrameworkType(String type) {
    // For example, null, "" and "system.http" return false, while any other non-blank type returns
    // true.
    return !StringUtils.isBlank(type) && !"system.http".equals(type);
  }
}
