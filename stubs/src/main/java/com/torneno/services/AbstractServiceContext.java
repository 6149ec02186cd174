// Stand-in for the platform: a service context that also carries the expression session.
package com.torneno.services;

import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;

public abstract class AbstractServiceContext implements ServiceContext {
  public Session getTalsatraSession() {
    return new SessionImpl(getLocale(), getTimeZone());
  }
}
