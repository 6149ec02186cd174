package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import java.lang.reflect.Method;

public class ProxyPipelineContext {
    String templateId;
    private Method method;
    private Object proxy;
    private Object[] args;

    public ProxyPipelineContext(Object proxy, String templateId, Method method, Object[] args) {
        this.proxy = proxy;
        // The arguments are copied here and again on every getArgs call, so changes to either
        // array do not reach the stored arguments. The copy is shallow, and null args stay null.
        this.args = args == null ? null : args.clone();
        this.templateId = templateId;
        this.method = method;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public Method getMethod() {
        return this.method;
    }

    public Object getProxy() {
        return proxy;
    }

    public Object[] getArgs() {
        return args == null ? null : args.clone();
    }
}
