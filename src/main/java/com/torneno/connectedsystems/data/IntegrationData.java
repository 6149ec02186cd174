/*
 * Holds one integration's configuration descriptor, uuid and template id. Setters return this so
 * calls can be chained. "Integration type" is a second name for the template id, with no field of
 * its own.
 */
package com.torneno.connectedsystems.data;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public class IntegrationData {
    private Value<Dictionary> configurationDescriptor;
    private String uuid;

    private String integrationTemplateId;

    public IntegrationData(Value<Dictionary> configurationDescriptor, String uuid, String integrationTemplateId) {
        this.configurationDescriptor = configurationDescriptor;
        this.uuid = uuid;
        this.integrationTemplateId = integrationTemplateId;
    }

    public Value<Dictionary> getConfigurationDescriptor() {
        return configurationDescriptor;
    }

    public IntegrationData setConfigurationDescriptor(Value<Dictionary> configurationDescriptor) {
        this.configurationDescriptor = configurationDescriptor;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Writes integrationTemplateId, so a later getIntegrationTemplateId returns this value.
     */
    public IntegrationData setIntegrationType(String integrationType) {
        this.setIntegrationTemplateId(integrationType);
        return this;
    }

    /**
     * Reads the same field as getIntegrationTemplateId.
     */
    public String getIntegrationType() {
        return getIntegrationTemplateId();
    }

    public String getIntegrationTemplateId() {
        return integrationTemplateId;
    }

    public IntegrationData setIntegrationTemplateId(String integrationTemplateId) {
        this.integrationTemplateId = integrationTemplateId;
        return this;
    }
}
