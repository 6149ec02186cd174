/*
 * An immutable description of a connected system: its id, a locale-dependent info function, its
 * child template, integration and client API descriptors, optional factories and a set of flags.
 * Instances come only from ConnectedSystemDescriptorBuilder, whose build() first checks that every
 * integration descriptor names this system as its parent. toBuilder feeds every field back into a
 * new builder, so that callers can change a single field, such as the instance factory, and
 * rebuild. Equality and hashing depend only on the template id.
 */
package com.torneno.connectedsystems.templateframework.functions.v2;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.MultiAuthConnectedSystemTemplateImpl;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConnectedSystemDescriptor {
    /**
     * getId, equals and hashCode all dereference this, so a descriptor built without a template id
     * throws NullPointerException in them.
     */
    private final TemplateId templateId;

    /**
     * Applied on each getInfo call; nothing is cached per locale.
     */
    private final Function<Locale, ConnectedSystemInfo> getInfoFunction;

    /**
     * The same list object the builder held at build time; it is neither copied nor wrapped as
     * unmodifiable.
     */
    private final List<ConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptors;

    private final List<IntegrationTemplateDescriptor> integrationTemplateDescriptors;

    private final List<ClientApiDescriptor> clientApiDescriptors;

    /**
     * Optional; when null, createInstance falls back to building a multi-auth template from the
     * template descriptors.
     */
    private final Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory;

    /**
     * May be null, in which case getConnectedSystemClass returns null instead of throwing.
     */
    private final Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory;

    private final boolean isInternal;

    private final boolean isTestable;

    private final boolean isOAuth;

    private final boolean isLegacy;

    private final String pluginKey;

    private final boolean validateOnImport;

    /**
     * Every field is taken by reference from the builder, so this descriptor shares its lists with
     * that builder.
     */
    private ConnectedSystemDescriptor(ConnectedSystemDescriptorBuilder builder) {
        this.templateId = builder.templateId;
        this.getInfoFunction = builder.getInfoFunction;
        this.connectedSystemTemplateDescriptors = builder.connectedSystemTemplateDescriptors;
        this.integrationTemplateDescriptors = builder.integrationTemplateDescriptors;
        this.clientApiDescriptors = builder.clientApiDescriptors;
        this.connectedSystemTemplateFactory = builder.connectedSystemTemplateFactory;
        this.connectedSystemTemplateClassFactory = builder.connectedSystemTemplateClassFactory;
        this.isInternal = builder.isInternal;
        this.isTestable = builder.isTestable;
        this.isOAuth = builder.isOAuth;
        this.isLegacy = builder.isLegacy;
        this.pluginKey = builder.pluginKey;
        this.validateOnImport = builder.validateOnImport;
    }

    public String getId() {
        return templateId.getStringId();
    }

    public TemplateId getTemplateId() {
        return templateId;
    }

    public ConnectedSystemInfo getInfo(Locale locale) {
        return getInfoFunction.apply(locale);
    }

    public List<ConnectedSystemTemplateDescriptor> getConnectedSystemTemplateDescriptors() {
        return connectedSystemTemplateDescriptors;
    }

    public List<IntegrationTemplateDescriptor> getIntegrationTemplateDescriptors() {
        return integrationTemplateDescriptors;
    }

    public List<ClientApiDescriptor> getClientApiDescriptors() {
        return clientApiDescriptors;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public boolean isLegacy() {
        return isLegacy;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public boolean validateOnImport() {
        return validateOnImport;
    }

    public Class<? extends ConnectedSystemTemplate> getConnectedSystemClass() {
        return connectedSystemTemplateClassFactory == null ? null : connectedSystemTemplateClassFactory.get();
    }

    /**
     * Returns the first match in list order. A null key throws NullPointerException as soon as one
     * descriptor is checked, because equals is called on the key.
     */
    public Optional<ConnectedSystemTemplateDescriptor> getConnectedTemplateDescriptor(String connectedSystemTemplateKey) {
        return getConnectedSystemTemplateDescriptors()
                .stream().filter(cst -> connectedSystemTemplateKey.equals(cst.getKey()))
                .findFirst();
    }

    /**
     * The only template of a connected system that has one (its descriptor carries no key), else
     * the template of the key.
     */
    public Optional<ConnectedSystemTemplateDescriptor> getOnlyOrConnectedTemplateDescriptor(String connectedSystemTemplateKey) {
        List<ConnectedSystemTemplateDescriptor> templates = getConnectedSystemTemplateDescriptors();
        // With no templates this falls through to the key lookup, which then finds nothing. With
        // exactly one template, the key is ignored even when it does not match.
        return templates.size() == 1 ? Optional.of(templates.get(0)) : getConnectedTemplateDescriptor(connectedSystemTemplateKey);
    }

    /**
     * Uses connectedSystemTemplateFactory when one is set, as ProxyPipelineFactory does; otherwise
     * builds a new MultiAuthConnectedSystemTemplateImpl from the template descriptors.
     */
    public ConnectedSystemTemplate createInstance() {
        if (connectedSystemTemplateFactory != null) {
            return connectedSystemTemplateFactory.get();
        }
        return new MultiAuthConnectedSystemTemplateImpl(connectedSystemTemplateDescriptors);
    }

    /**
     * The list setters append into the new builder's own empty lists, so the rebuilt descriptor
     * gets new list objects with the same elements. build() then runs the integration checks
     * again.
     */
    public ConnectedSystemDescriptorBuilder toBuilder() {
        return builder()
                .templateId(templateId)
                .getInfoFunction(getInfoFunction)
                .integrationTemplateDescriptors(integrationTemplateDescriptors)
                .clientApiDescriptors(clientApiDescriptors)
                .connectedSystemTemplateFactory(connectedSystemTemplateFactory)
                .connectedSystemTemplateDescriptors(connectedSystemTemplateDescriptors)
                .connectedSystemTemplateClassFactory(connectedSystemTemplateClassFactory)
                .isInternal(isInternal)
                .isTestable(isTestable)
                .isOAuth(isOAuth)
                .isLegacy(isLegacy)
                .pluginKey(pluginKey)
                .validateOnImport(validateOnImport);
    }

    public static ConnectedSystemDescriptorBuilder builder() {
        return new ConnectedSystemDescriptorBuilder();
    }

    public static class ConnectedSystemDescriptorBuilder {
        private TemplateId templateId;
        private Function<Locale, ConnectedSystemInfo> getInfoFunction;
        /**
         * Starts empty, so an unset list yields an empty list, never null.
         */
        private List<ConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptors = new ArrayList<>();
        private List<IntegrationTemplateDescriptor> integrationTemplateDescriptors = new ArrayList<>();
        private List<ClientApiDescriptor> clientApiDescriptors = new ArrayList<>();
        private Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory;
        private Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory;
        private boolean isInternal;
        private boolean isTestable;
        private boolean isOAuth;
        private boolean isLegacy;
        private String pluginKey;
        private boolean validateOnImport;

        public ConnectedSystemDescriptorBuilder templateId(TemplateId templateId) {
            this.templateId = templateId;
            return this;
        }

        public ConnectedSystemDescriptorBuilder getInfoFunction(Function<Locale, ConnectedSystemInfo> getInfoFunction) {
            this.getInfoFunction = getInfoFunction;
            return this;
        }

        public ConnectedSystemDescriptorBuilder connectedSystemTemplateDescriptors(List<ConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptors) {
            // Appends rather than replaces: calling this twice with lists of one element each
            // leaves two descriptors. Use the matching clear method to start over.
            this.connectedSystemTemplateDescriptors.addAll(connectedSystemTemplateDescriptors);
            return this;
        }

        public ConnectedSystemDescriptorBuilder connectedSystemTemplateDescriptors(ConnectedSystemTemplateDescriptor... connectedSystemTemplateDescriptors) {
            this.connectedSystemTemplateDescriptors.addAll(Arrays.asList(connectedSystemTemplateDescriptors));
            return this;
        }

        public ConnectedSystemDescriptorBuilder clearConnectedSystemTemplateDescriptors() {
            // Assigns a new list rather than clearing the old one, so a descriptor already built
            // from this builder keeps its elements.
            this.connectedSystemTemplateDescriptors = new ArrayList<>();
            return this;
        }

        public ConnectedSystemDescriptorBuilder integrationTemplateDescriptors(List<IntegrationTemplateDescriptor> integrationTemplateDescriptors) {
            this.integrationTemplateDescriptors.addAll(integrationTemplateDescriptors);
            return this;
        }

        public ConnectedSystemDescriptorBuilder clearIntegrationTemplateDescriptors() {
            this.integrationTemplateDescriptors = new ArrayList<>();
            return this;
        }

        public ConnectedSystemDescriptorBuilder integrationTemplateDescriptors(IntegrationTemplateDescriptor... integrationTemplateDescriptors) {
            this.integrationTemplateDescriptors.addAll(Arrays.asList(integrationTemplateDescriptors));
            return this;
        }

        public ConnectedSystemDescriptorBuilder clientApiDescriptors(List<ClientApiDescriptor> clientApiDescriptors) {
            this.clientApiDescriptors.addAll(clientApiDescriptors);
            return this;
        }

        public ConnectedSystemDescriptorBuilder clientApiDescriptors(ClientApiDescriptor... clientApiDescriptors) {
            this.clientApiDescriptors.addAll(Arrays.asList(clientApiDescriptors));
            return this;
        }

        public ConnectedSystemDescriptorBuilder connectedSystemTemplateFactory(Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory) {
            this.connectedSystemTemplateFactory = connectedSystemTemplateFactory;
            return this;
        }

        public ConnectedSystemDescriptorBuilder connectedSystemTemplateClassFactory(Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory) {
            this.connectedSystemTemplateClassFactory = connectedSystemTemplateClassFactory;
            return this;
        }

        public ConnectedSystemDescriptorBuilder isInternal(boolean isInternal) {
            this.isInternal = isInternal;
            return this;
        }

        public ConnectedSystemDescriptorBuilder isTestable(boolean isTestable) {
            this.isTestable = isTestable;
            return this;
        }

        public ConnectedSystemDescriptorBuilder isOAuth(boolean isOAuth) {
            this.isOAuth = isOAuth;
            return this;
        }

        public ConnectedSystemDescriptorBuilder isLegacy(boolean isLegacy) {
            this.isLegacy = isLegacy;
            return this;
        }

        public ConnectedSystemDescriptorBuilder pluginKey(String pluginKey) {
            this.pluginKey = pluginKey;
            return this;
        }

        public ConnectedSystemDescriptorBuilder validateOnImport(boolean validateOnImport) {
            this.validateOnImport = validateOnImport;
            return this;
        }

        /**
         * Validation runs before construction; only the integration descriptors are checked, while
         * the template and client API lists are accepted as given.
         */
        public ConnectedSystemDescriptor build() {
            validate();
            return new ConnectedSystemDescriptor(this);
        }

        private void validate() {
            integrationTemplateDescriptors.forEach(this::validateIntegrationTemplateDescriptor);
        }

        /**
         * Checks run in order: missing template id, then missing parent id, then a wrong parent.
         * For example, a builder with template id A and an integration whose parent id is B fails,
         * and the message names both B and A.
         */
        private void validateIntegrationTemplateDescriptor(IntegrationTemplateDescriptor itd) {
            if (itd.getTemplateId() == null) {
                throw new IllegalStateException("IntegrationTemplateDescriptor does not have its TemplateID set.");
            }
            // Formats the TemplateId through its toString.
            String subject = String.format("IntegrationTemplateDescriptor with ID '%s' ", itd.getTemplateId());
            if (itd.getConnectedSystemTemplateId() == null) {
                throw new IllegalStateException(subject + "is missing its connectedSystemTemplateId.");
            } else if (!itd.getConnectedSystemTemplateId().equals(templateId)) {
                throw new IllegalStateException(String.format(subject + "references the ConnectedSystemTemplate with ID '%s' rather than its parent '%s'", itd.getConnectedSystemTemplateId(), templateId));
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so the assignability test admits only ConnectedSystemDescriptor
        // itself.
        if (obj == null || !ConnectedSystemDescriptor.class.isAssignableFrom(obj.getClass())) {
            return false;
        } else {
            ConnectedSystemDescriptor other = (ConnectedSystemDescriptor)obj;
            // Only the template ids are compared; two descriptors with the same id but different
            // templates, factories or flags are equal.
            return this.getTemplateId().equals(other.getTemplateId());
        }
    }

    @Override
    public int hashCode() {
        // Hashes the string id together with the class object, so a null template id fails here
        // just as it does in getId.
        return Objects.hash(getId(), ConnectedSystemDescriptor.class);
    }
}
