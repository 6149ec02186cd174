// Stand-in for the platform: the host's access to its Spring context from code Spring does not
// build.
package com.torneno.common.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the application context it is registered in, so plain objects can look up beans.
 */
public class ApplicationContextHolder implements ApplicationContextAware {
    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        if (applicationContext == null) {
            throw new IllegalStateException("No application context has been registered");
        }
        return applicationContext.getBean(type);
    }
}
