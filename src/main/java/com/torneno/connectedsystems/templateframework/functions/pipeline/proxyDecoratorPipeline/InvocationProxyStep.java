package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The InvocationProxyStep executes the proxied template method and returns the results.
 * <p>
 * NOTE: The InvocationProxyStep passes the template itself, not a Dynamic Proxy, as the `this` argument in the
 * {@link java.lang.reflect.Method#invoke(Object, Object...)} call.
 * <p>
 * YOU SHOULD NOT USE ANY FIELDS OF THE `this` OBJECT IN THIS STEP.
 */
public class InvocationProxyStep<T> extends AbstractTemplateProxyStep<T> {

    private static Logger LOG = LoggerFactory.getLogger(InvocationProxyStep.class);

    public InvocationProxyStep(PipelineStep<T, ProxyPipelineContext, Object> next) {
        super(next);
    }

    @Override
    public Object execute(T template, ProxyPipelineContext context) {
        // The privileged action is limited to the permissions of the template class's protection
        // domain, so template code cannot exceed what its own class is granted.
        AccessControlContext contextToApply = new AccessControlContext(new ProtectionDomain[] { template.getClass().getProtectionDomain() });
        return AccessController.doPrivileged(
                (PrivilegedAction<Object>) () -> {
                    try {
                        // Invokes the method on the template itself with a copy of the arguments.
                        return context.getMethod().invoke(template, context.getArgs());
                    } catch (InvocationTargetException e) {
                        // An AccessControlException from the template is also logged as a security
                        // violation naming the plugin class, then wrapped like any other failure.
                        if (AccessControlException.class.isAssignableFrom(e.getTargetException().getClass())) {
                            LOG.error(String.format(
                                    "Plugin class, %s, violates security requirements for connected system template plugins. The following exception was thrown: %s",
                                    template.getClass().getName(), e.getTargetException().getMessage()));
                        }
                        // The cause of an InvocationTargetException is the exception thrown by the
                        // template method, so the reflection wrapper is dropped.
                        throw new PipelineException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new PipelineException(e);
                    }
                }, contextToApply);
    }
}
