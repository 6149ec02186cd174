// Stand-in for the platform: the context of one evaluation: its session, service context,
// variables, diagnostics, cached objects, and the contexts it is nested in.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.Diagnostics;
import com.torneno.core.monitoring.DiagnosticsImpl;
import com.torneno.services.ServiceContext;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class TalsatraScriptContext {
  private final TalsatraScriptContext parent;
  private final String name;
  private final ServiceContext serviceContext;
  private final Session session;
  private final TalsatraBindings bindings;
  private final Diagnostics diagnostics;
  private final Map<String, Object> cache = new ConcurrentHashMap<>();

  TalsatraScriptContext(TalsatraScriptContext parent, String name, ServiceContext serviceContext, Session session,
      TalsatraBindings bindings, Diagnostics diagnostics) {
    this.parent = parent;
    this.name = name;
    this.serviceContext = serviceContext;
    this.session = session != null ? session
        : serviceContext != null ? new SessionImpl(serviceContext.getLocale(), serviceContext.getTimeZone())
        : parent != null ? parent.getSession() : com.torneno.core.data.DefaultSession.getDefaultSession();
    this.bindings = bindings == null ? new TalsatraBindings() : bindings;
    this.diagnostics = diagnostics != null ? diagnostics : parent != null ? parent.getDiagnostics() : new DiagnosticsImpl();
  }

  public String getName() {
    return name;
  }

  public ServiceContext getServiceContext() {
    return serviceContext != null || parent == null ? serviceContext : parent.getServiceContext();
  }

  public Session getSession() {
    return session;
  }

  public Locale getLocale() {
    return session.getLocale();
  }

  public TimeZone getTimeZone() {
    return session.getTimeZone();
  }

  public String getEffectiveUsername() {
    ServiceContext sc = getServiceContext();
    return sc == null ? null : sc.getName();
  }

  public TalsatraBindings getBindings() {
    return bindings;
  }

  public Diagnostics getDiagnostics() {
    return diagnostics;
  }

  public Object getCachedObject(String key) {
    Object o = cache.get(key);
    return o == null && parent != null ? parent.getCachedObject(key) : o;
  }

  public void cacheObject(String key, Object value) {
    if (value == null) {
      cache.remove(key);
    } else {
      cache.put(key, value);
    }
  }

  public TalsatraScriptContext getTalsatraScriptParent() {
    return parent;
  }

  /** The outermost context this one is nested in; none (null) for a context that is not nested. */
  public TalsatraScriptContext getTalsatraTopParent() {
    TalsatraScriptContext c = parent;
    while (c != null && c.parent != null) {
      c = c.parent;
    }
    return c;
  }

  public EvaluationEnvironment getExpressionEnvironment() {
    return EvaluationEnvironment.get();
  }
}
