package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Creates a {@link GenericApplicationContext} which can be used to create Spring beans and resolve their dependencies. The context
 * registers {@link CstfHttpClient} as a prototype scoped bean and the proxy configuration as a singleton bean.
 */
public final class CstSpringApplicationContextFactory {

  private CstSpringApplicationContextFactory() {
    // end instantiation of factory class
  }

  /**
   * Every call builds and refreshes a new context, so the caller owns it and is responsible for
   * closing it.
   */
  public static GenericApplicationContext getCstApplicationContext(ProxyConfigurationData proxyConfigData) {
    AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext();
    // With prototype scope, each lookup of cstfHttpClient yields a fresh client, while
    // proxyConfigurationData stays one shared instance.
    GenericBeanDefinition cstfHttpClientBeanDef = createPrototypeBeanDefinition(CstfHttpClient.class);
    applicationContext.registerBeanDefinition("cstfHttpClient", cstfHttpClientBeanDef);
    // Both registrations come before refresh(); a GenericApplicationContext can be refreshed only
    // once.
    applicationContext.getBeanFactory().registerSingleton("proxyConfigurationData", proxyConfigData);
    applicationContext.refresh();
    return applicationContext;
  }

  /**
   * Despite the local variable name, this helper works for any class.
   */
  private static GenericBeanDefinition createPrototypeBeanDefinition(Class<?> clazz) {
    GenericBeanDefinition cstfHttpClientBeanDef = new GenericBeanDefinition();
    cstfHttpClientBeanDef.setBeanClass(clazz);
    cstfHttpClientBeanDef.setScope(BeanDefinition.SCOPE_PROTOTYPE);
    return cstfHttpClientBeanDef;
  }
}
