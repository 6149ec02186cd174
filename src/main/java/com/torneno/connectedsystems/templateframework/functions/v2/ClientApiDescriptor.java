/*
 * An immutable holder describing a client API: suppliers for an instance and for its class, a
 * template id, a friendly name and its parent connected system's id. It can be created only
 * through Builder; toBuilder copies every field so that one field can be swapped, as
 * ProxyPipelineFactory does with the instance supplier.
 */
package com.torneno.connectedsystems.templateframework.functions.v2;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.function.Supplier;

public class ClientApiDescriptor {

    private final Supplier<ClientApi> clientApiSupplier;
    /**
     * Kept as a supplier, so the class is resolved only when getClientApiClass is called.
     */
    private final Supplier<Class<? extends ClientApi>> clientApiClassSupplier;
    private final TemplateId templateId;
    private final String connectedSystemTemplateId;
    private final String friendlyName;

    /**
     * Package-private; outside code goes through builder(), and build() runs no checks, so any
     * field may be null.
     */
    ClientApiDescriptor(Builder builder) {
        this.clientApiSupplier = builder.clientApiSupplier;
        this.clientApiClassSupplier = builder.clientApiClassSupplier;
        this.templateId = builder.templateId;
        this.friendlyName = builder.friendlyName;
        this.connectedSystemTemplateId = builder.connectedSystemTemplateId;
    }

    /**
     * Whether each call yields a new instance depends entirely on the supplier. A descriptor built
     * without one throws NullPointerException here.
     */
    public ClientApi createInstance() {
        return clientApiSupplier.get();
    }

    public Class<? extends ClientApi> getClientApiClass() {
        return clientApiClassSupplier.get();
    }

    /**
     * Returns null instead of failing when no TemplateId was set.
     */
    public String getId() {
        return templateId == null ? null : templateId.getStringId();
    }

    public TemplateId getTemplateId() {
        return templateId;
    }

    public String friendlyName() { return friendlyName; }

    public String getConnectedSystemTemplateId() { return connectedSystemTemplateId; }

    /**
     * Copies all five fields by reference; the suppliers themselves are shared, not duplicated.
     */
    public Builder toBuilder() {
        return new Builder()
            .templateId(templateId)
            .friendlyName(friendlyName)
            .clientApiSupplier(clientApiSupplier)
            .clientApiClassSupplier(clientApiClassSupplier)
            .connectedSystemTemplateId(connectedSystemTemplateId);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Supplier<ClientApi> clientApiSupplier;
        private Supplier<Class<? extends ClientApi>> clientApiClassSupplier;
        private String connectedSystemTemplateId;
        private TemplateId templateId;
        private String friendlyName;

        public Builder clientApiSupplier(Supplier<ClientApi> clientApiSupplier) {
            this.clientApiSupplier = clientApiSupplier;
            return this;
        }

        public Builder clientApiClassSupplier(Supplier<Class<? extends ClientApi>> clientApiClassSupplier) {
            this.clientApiClassSupplier = clientApiClassSupplier;
            return this;
        }

        public Builder connectedSystemTemplateId(String connectedSystemTemplateId) {
            this.connectedSystemTemplateId = connectedSystemTemplateId;
            return this;
        }

        public Builder templateId(TemplateId id) {
            this.templateId = id;
            return this;
        }

        public Builder friendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ClientApiDescriptor build() {
            return new ClientApiDescriptor(this);
        }
    }
}
