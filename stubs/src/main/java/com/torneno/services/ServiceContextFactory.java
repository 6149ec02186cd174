// Stand-in for the platform: service contexts. The administrator's runs in the US locale and the
// UTC time zone.
package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

public final class ServiceContextFactory {

  private ServiceContextFactory() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    return new ServiceContext() {
      @Override
      public String getName() {
        return "Administrator";
      }

      @Override
      public Locale getLocale() {
        return Locale.US;
      }

      @Override
      public TimeZone getTimeZone() {
        return TimeZone.getTimeZone("UTC");
      }
    };
  }
}
