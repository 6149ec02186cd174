/*
 * Wraps template descriptors so that every template instance they create is a JDK dynamic proxy,
 * and every call on it is routed through a ProxyPipeline picked by kind: connected system,
 * integration or client API. Each getWrapped method returns a rebuilt descriptor whose supplier
 * first calls the original descriptor's createInstance, then wraps the result. A proxy is
 * therefore made lazily, once per supplier call. createProxyInstance gives each proxy its own
 * handler holding the real template, and the handler packs every call into a ProxyPipelineContext
 * for the pipeline. Cross-cutting interfaces are added to a proxy only when the wrapped template's
 * runtime class implements them.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.function.Supplier;

public class ProxyPipelineFactory {

    /**
     * Interfaces added per template rather than always, so a proxy can be cast to AutoCloseable
     * only when the real template implements it.
     */
    private static final ImmutableList<Class<?>> CROSS_CUTTING_INTERFACES = ImmutableList.of(AutoCloseable.class);
    /**
     * Every connected-system proxy declares all three interfaces, whatever the wrapped template
     * implements, so instanceof checks on the proxy succeed for each one. For a method declared by
     * more than one of these interfaces, the list order decides which interface's Method object
     * reaches the handler.
     */
    private static final ImmutableList<Class<?>> CONNECTED_SYSTEM_INTERFACES = ImmutableList.of(
        TestableConnectedSystemTemplate.class,
        OAuthConnectedSystemTemplate.class,
        ConnectedSystemTemplate.class);
    private static final ImmutableList<Class<?>> INTEGRATION_INTERFACES = ImmutableList.of(IntegrationTemplate.class);
    private static final ImmutableList<Class<?>> CLIENT_API_INTERFACES = ImmutableList.of(ClientApi.class);


    /**
     * Chosen by the getProxy overloads below; one pipeline is shared by every proxy of its kind.
     */
    private ProxyPipeline<ConnectedSystemTemplate> connectedSystemTemplateProxyPipeline;
    private ProxyPipeline<IntegrationTemplate> integrationTemplateProxyPipeline;
    private ProxyPipeline<ClientApi> clientApiProxyPipeline;

    public ProxyPipelineFactory(
        ProxyPipeline<ConnectedSystemTemplate> connectedSystemTemplateProxyPipeline,
        ProxyPipeline<IntegrationTemplate> integrationTemplateProxyPipeline,
        ProxyPipeline<ClientApi> clientApiProxyPipeline) {
        this.connectedSystemTemplateProxyPipeline = connectedSystemTemplateProxyPipeline;
        this.integrationTemplateProxyPipeline = integrationTemplateProxyPipeline;
        this.clientApiProxyPipeline = clientApiProxyPipeline;
    }

    public ConnectedSystemDescriptor getWrappedConnectedSystemDescriptor(ConnectedSystemDescriptor descriptor) {

        // The lambda captures the original descriptor, so createInstance here runs the unwrapped
        // factory and cannot recurse into this supplier. Each get() builds a fresh template and a
        // fresh proxy.
        Supplier<ConnectedSystemTemplate> wrappedSupplier = () -> getProxy(descriptor.createInstance(), descriptor.getId());
        // toBuilder carries over every other field, and only the instance factory is replaced.
        return descriptor.toBuilder()
            .connectedSystemTemplateFactory(wrappedSupplier)
            .build();
    }

    public IntegrationTemplateDescriptor getWrappedIntegrationDescriptor(IntegrationTemplateDescriptor descriptor) {

        // Same lazy wrapping as for connected systems, using the integration pipeline.
        Supplier<IntegrationTemplate> wrappedSupplier = () -> getProxy(descriptor.createInstance(), descriptor.getId());
        return descriptor.toBuilder()
            .integrationTemplateFactory(wrappedSupplier)
            .build();
    }

    public ClientApiDescriptor getWrappedClientApiDescriptor(ClientApiDescriptor descriptor) {
        // Same lazy wrapping, using the client API pipeline and that descriptor's supplier field.
        Supplier<ClientApi> wrappedSupplier = () -> getProxy(descriptor.createInstance(), descriptor.getId());
        return descriptor.toBuilder()
                .clientApiSupplier(wrappedSupplier)
                .build();
    }

    /**
     * Proxy.newProxyInstance requires every listed interface to be visible from this loader, which
     * is the one that loaded this factory.
     */
    private ClassLoader getProxyClassLoader() {
        return getClass().getClassLoader();
    }

    /**
     * The overload is selected at compile time by the static type that createInstance returns in
     * each supplier.
     */
    private ConnectedSystemTemplate getProxy(ConnectedSystemTemplate template, String templateId) {
        return createProxyInstance(CONNECTED_SYSTEM_INTERFACES, template, templateId, connectedSystemTemplateProxyPipeline);
    }

    private IntegrationTemplate getProxy(IntegrationTemplate template, String templateId) {
        return createProxyInstance(INTEGRATION_INTERFACES, template, templateId, integrationTemplateProxyPipeline);
    }

    private ClientApi getProxy(ClientApi clientApi, String templateId) {
        return createProxyInstance(CLIENT_API_INTERFACES, clientApi, templateId, clientApiProxyPipeline);
    }


    /**
     * The unchecked cast to T holds only while proxyInterfaces includes T's interface.
     */
    private <T> T createProxyInstance(ImmutableList<Class<?>> proxyInterfaces , T template, String templateId, ProxyPipeline<T> proxyPipeline) {
        ProxyPipelineInvocationHandler<T> invocationHandler = new ProxyPipelineInvocationHandler<>(template, templateId, proxyPipeline);
        ArrayList<Class<?>> allProxyInterfaces = appendImplementedCrossCuttingInterfaces(proxyInterfaces, template);
        return (T) Proxy.newProxyInstance(getProxyClassLoader(), allProxyInterfaces.toArray(new Class[0]), invocationHandler);
    }

    /**
     * Copies the static list so the shared ImmutableList is never changed. The check uses the
     * template's runtime class, not its declared type.
     */
    private <T> ArrayList<Class<?>> appendImplementedCrossCuttingInterfaces(ImmutableList<Class<?>> proxyInterfaces, T template) {
        ArrayList<Class<?>> allProxyInterfaces = new ArrayList<>(proxyInterfaces);
        Class<?> templateClass = template.getClass();
        for (Class<?> c : CROSS_CUTTING_INTERFACES) {
            if (c.isAssignableFrom(templateClass)) {
                allProxyInterfaces.add(c);
            }
        }
        return allProxyInterfaces;
    }

    /**
     * One handler per proxy; it keeps the real template, so the pipeline, not the proxy, decides
     * whether and how the template is invoked.
     */
    private static final class ProxyPipelineInvocationHandler<T> implements InvocationHandler {

        private T template;
        private String templateId;
        ProxyPipeline<T> proxyPipeline;

        private ProxyPipelineInvocationHandler(T template, String templateId, ProxyPipeline<T> proxyPipeline) {
            this.template = template;
            this.templateId = templateId;
            this.proxyPipeline = proxyPipeline;
        }

        /**
         * Proxy sends every call here, including equals, hashCode and toString. The pipeline's
         * return value goes straight back to the caller.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            ProxyPipelineContext pc = new ProxyPipelineContext(proxy, templateId, method, args);
            return proxyPipeline.execute(template, pc);
        }
    }
}
