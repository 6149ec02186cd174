// Stand-in for the platform: the service context of the current call. The user is the one of the
// Spring security context (SpringSecurityContextHelper's user when it holds none); locale and time zone come from the host's settings (user.locale, user.timeZone).
package com.torneno.services.spring;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.AbstractServiceContext;
import com.torneno.services.ServiceContext;
import com.torneno.suite.host.HostSettings;

import java.util.Locale;
import java.util.TimeZone;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ServiceContextProvider {

  public ServiceContext get() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    String name = authentication == null ? SpringSecurityContextHelper.getCurrentSecurityContext().getName() : authentication.getName();
    Locale locale = Locale.forLanguageTag(HostSettings.get("user.locale", "en-US"));
    TimeZone timeZone = TimeZone.getTimeZone(HostSettings.get("user.timeZone", "UTC"));
    return new AbstractServiceContext() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public Locale getLocale() {
        return locale;
      }

      @Override
      public TimeZone getTimeZone() {
        return timeZone;
      }
    };
  }
}
