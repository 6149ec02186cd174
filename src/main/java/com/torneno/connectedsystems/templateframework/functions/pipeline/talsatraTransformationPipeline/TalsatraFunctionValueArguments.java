/*
 * Holds the raw Value arguments of a function call and turns them into Java forms on demand. Only
 * the template ID is converted when it is set: it is checked as Text and parsed into a TemplateId.
 * The property path, connected system UUID, diagnostics flag and logging context entries are
 * derived from their stored Values when their getters run.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templateframework.functions.ConfigurationDescriptorFunctionUtils;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.TalsatraTypeLong;

/**
 * A value object containing the 7 function arguments.
 */
public class TalsatraFunctionValueArguments {
    
    /**
     * Keys looked up in the integration logging context dictionary by getUsername and
     * getProcessId.
     */
    private static final String USERNAME_KEY = "username";
    private static final String PROCESS_ID_KEY = "CallIntegrationNodeProcessId";

    private TemplateId templateId;
    private Value configurationDescriptor;
    private Value metadata;
    private Value propertyPath;
    private Value connectedSystem;
    private Value isDiagnosticsEnabled;
    private Value integrationLoggingContext;

    public TalsatraFunctionValueArguments setConfigurationDescriptor(Value configurationDescriptor) {
        this.configurationDescriptor = configurationDescriptor;
        return this;
    }

    public TalsatraFunctionValueArguments setMetadata(Value metadata) {
        this.metadata = metadata;
        return this;
    }

    public TalsatraFunctionValueArguments setPropertyPath(Value propertyPath) {
        this.propertyPath = propertyPath;
        return this;
    }

    /**
     * A non-Text argument is rejected with a ScriptException before parsing. The argument itself
     * must be non-null, because its type is read directly.
     */
    public TalsatraFunctionValueArguments setTemplateId(Value templateIdValue) throws ScriptException {
        if (!templateIdValue.getLongType().equals(TalsatraTypeLong.STRING)) {
            throw new ScriptException("Template ID is expected to be of type Text");
        }

        this.templateId = TemplateId.parse((String) templateIdValue.getValue());
        return this;
    }

    public TalsatraFunctionValueArguments setConnectedSystemUuid(Value connectedSystem) {
        this.connectedSystem = connectedSystem;
        return this;
    }

    public TalsatraFunctionValueArguments setIsDiagnosticsEnabled(Value isDiagnosticsEnabled) {
        this.isDiagnosticsEnabled = isDiagnosticsEnabled;
        return this;
    }

    public TalsatraFunctionValueArguments setIntegrationLoggingContext(Value integrationLoggingContext) {
        this.integrationLoggingContext = integrationLoggingContext;
        return this;
    }

    public TemplateId getTemplateId() {
        return templateId;
    }

    public Value getMetadata() {
        return metadata;
    }

    public PropertyPath getPropertyPath(TalsatraScriptContext scriptContext) {
        // When the stored value is a null Value, null is returned instead of a converted path.
        if(!Value.isNull(propertyPath)) {
            return ConfigurationDescriptorFunctionUtils.propertyPathFromValue(propertyPath, scriptContext);
        }

        return null;
    }

    public Value getConfigurationDescriptor() {
        return configurationDescriptor;
    }

    public String getConnectedSystemUuid() {
        // Reads the runtime form of the stored value and casts it to String; an argument that was
        // never set gives null.
        return connectedSystem == null ?  null : (String) connectedSystem.getRuntimeValue().getValue();
    }

    public boolean isDiagnosticsEnabled() {
        // True only when the stored value equals Value.TRUE; a null or any other value counts as
        // disabled.
        return Value.TRUE.equals(isDiagnosticsEnabled);
    }

    public String getProcessId() {
        return getAtKey(PROCESS_ID_KEY);
    }

    public String getUsername() {
        return getAtKey(USERNAME_KEY);
    }

    /**
     * Returns an empty string when the context dictionary is null or has no entry for the key. The
     * logging context Value itself must have been set, since it is dereferenced first. For a
     * context whose username entry is a name, getUsername returns that name.
     */
    private String getAtKey(final String key) {
        String value =  "";

        Dictionary context = (Dictionary) integrationLoggingContext.getValue();

        if (context != null && context.getAtKey(key) != null) {
            value = (String) context.getAtKey(key);
        }

        return value;
    }
}
