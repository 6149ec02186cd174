/*
 * Before delegating, writes the connected system's UUID into the designObjUuid property of a JDBC
 * connected system's configuration, so that downstream steps see it. Connected systems with a null
 * or empty template id, or whose template is not JDBC, pass through untouched. The result type is
 * generic, so the step fits pipelines of any result type.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.templates.jdbc.JdbcUtils;
import com.google.common.base.Strings;

import java.util.Map;

/**
 * Injects `designObjUuid` into JDBC Connected System configuration for Integration execution.
 */
public class JdbcConnectedSystemUuidInjectionStep<T> extends AbstractIntegrationPipelineStep<T> {

  public JdbcConnectedSystemUuidInjectionStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, T> next) {
    super(next);
  }

  @Override
  public T execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    ConfigurationDescriptor connectedSystemConfigDescriptor = context.getConnectedSystemConfigDescriptor();
    String connectedSystemTemplateId = context.getConnectedSystem().getConnectedSystemTemplateId();

    if (Strings.isNullOrEmpty(connectedSystemTemplateId)) {
      // Without a template id there is nothing to inject
      return super.execute(template, context);
    }

    // The root state value is treated as a map from property name to PropertyState, and the
    // designObjUuid entry is changed in place. This mutates the descriptor object held in the
    // context rather than replacing it, and the map must contain that key.
    if (JdbcUtils.isJdbcConnectedSystem(connectedSystemTemplateId)) {
      @SuppressWarnings("unchecked")
      Map<String, PropertyState> rootState = (Map<String, PropertyState>) connectedSystemConfigDescriptor.getRootState().getValue();
      rootState.get("designObjUuid").setValue(context.getConnectedSystemUuid());
    }

    return super.execute(template, context);
  }
}
