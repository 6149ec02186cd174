package com.torneno.connectedsystems.http.converter;

import com.torneno.core.Constants;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.type.cdt.OutboundIntegrationDefinition;
import com.torneno.type.cdt.RuleDefinition;

/**
 * Factory methods for creating {@link OutboundIntegrationMetadata} instances.
 */
public class MetadataFactory {

  /**
   * Create an instance of {@link OutboundIntegrationMetadata} from the
   * {@link OutboundIntegration} type.
   * @param in The {@link OutboundIntegration} to convert.
   * @return The converted {@link OutboundIntegrationMetadata}.
   */
  public OutboundIntegrationMetadata get(final OutboundIntegration in) {
    return new OutboundIntegrationMetadata(
        in.getUuid(),
        in.getName(),
        in.getIsRequestResponseLoggingEnabled());
  }

  /**
   * Create an instance of {@link OutboundIntegrationMetadata} from the
   * {@link OutboundIntegrationDefinition} type.
   * @param in The {@link OutboundIntegrationDefinition} to convert.
   * @return The converted {@link OutboundIntegrationMetadata}.
   */
  public OutboundIntegrationMetadata get(final OutboundIntegrationDefinition in) {
    // The rule definition is dereferenced without a check, so a definition without one throws a
    // NullPointerException.
    final RuleDefinition ruleDefinition = in.getRuleDefinition();
    return new OutboundIntegrationMetadata(
        ruleDefinition.getUuid(),
        ruleDefinition.getName(),
        Boolean.TRUE.equals(in.isIsRequestResponseLoggingEnabled())
    );
  }

  /**
   * Create an instance of {@link OutboundIntegrationMetadata} from the
   * {@link com.torneno.core.data.Record}.
   * @param in The {@link com.torneno.core.data.Record} to convert.
   * @return The converted {@link OutboundIntegrationMetadata}.
   */
  public OutboundIntegrationMetadata get(final com.torneno.core.data.Record in) {
    // The record must hold a nested record under "ruleDefinition"; if it is missing, the get calls
    // below throw a NullPointerException.
    final com.torneno.core.data.Record ruleDefinition =
        (com.torneno.core.data.Record) in.get("ruleDefinition");
    return new OutboundIntegrationMetadata(
        (String) ruleDefinition.get("uuid"),
        (String) ruleDefinition.get("name"),
        Constants.BOOLEAN_TRUE.equals(in.get("isRequestResponseLoggingEnabled")));
  }
}
