// Stand-in for the platform: static access to services for code that Spring does not build.
package com.torneno.suiteapi.common;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;

public final class ServiceLocator {
  private ServiceLocator() {
  }

  public static ContentService getContentService(ServiceContext serviceContext) {
    return ApplicationContextHolder.getBean(ContentService.class);
  }

  public static ServiceContext getAdministratorServiceContext() {
    return ApplicationContextHolder.getBean(ServiceContextProvider.class).get();
  }
}
