// Stand-in for the platform: the platform's services for code that is not given them.
package com.torneno.suiteapi.common;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.content.ContentService;

public final class ServiceLocator {
  private ServiceLocator() {
  }

  /** The content store (one for every service context in the stand-in). */
  public static ContentService getContentService(ServiceContext serviceContext) {
    return ApplicationContextHolder.getBean(ContentService.class);
  }

  public static ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }
}
