/*
 * Per-run state shared by the steps of an integration pipeline, with read-only data such as UUIDs,
 * user, locale and session, plus setters that let one step pass results to later ones.
 * IntegrationEvaluationLoggingStep stores the diagnostic builder, marks a timeout and reads plugin
 * timing.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.Timing;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;

public interface IntegrationPipelineContext {

    public ConnectedSystemDescriptor getConnectedSystemDescriptor();

    public OAuthConfigurationData getOAuthConfigData();

    public String getIntegrationUuid();

    public String getConnectedSystemUuid();

    /**
     * May return null; the logging step reuses a stored builder and otherwise creates one.
     */
    public CstfDiagnosticBuilder getCstfDiagnosticBuilder();

    public Session getSession();

    public boolean isOauth();

    public void setCstfDiagnosticBuilder(CstfDiagnosticBuilder cstfDiagnosticBuilder);

    public void setExecutionContext(ExecutionContext executionContext);

    public ExecutionContext getExecutionContext();

    public boolean areDiagnosticsEnabled();

    public ConnectedSystemData getConnectedSystem();

    public ConfigurationDescriptor getConnectedSystemConfigDescriptor();

    public ConfigurationDescriptor getIntegrationConfigDescriptor();

    public void setConnectedSystemConfigDescriptor(ConfigurationDescriptor connectedSystemConfigDescriptor);

    public void setIntegrationConfigDescriptor(ConfigurationDescriptor integrationConfigDescriptor);

    public Locale getExecutionLocale();

    public void setPluginTime(Timing timing);

    /**
     * May be null. With total start 1000, plugin start 1200, plugin end 1700 and total end 1900,
     * the logging step records prepare 200, execute 500 and transform 200 ms.
     */
    public Timing getPluginTime();

    public TemplateId getTemplateId();

    public String getMethod();

    public boolean canReceiveDocuments();

    public String getUsername();

    public String getProcessId();

    /**
     * Set to true by the logging step when a PipelineException has a TimeoutException as its root
     * cause.
     */
    public void setTimedOut(boolean TimedOut);

    public boolean isTimedOut();
}
