// Stand-in for the platform: builds evaluation contexts.
package com.torneno.core.expr;

import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.monitoring.Diagnostics;
import com.torneno.services.ServiceContext;

public final class TalsatraScriptContextBuilder {
  private TalsatraScriptContext parent;
  private String name;
  private ServiceContext serviceContext;
  private Session session;
  private TalsatraBindings bindings;
  private Diagnostics diagnostics;

  private TalsatraScriptContextBuilder() {
  }

  public static TalsatraScriptContextBuilder init() {
    return new TalsatraScriptContextBuilder();
  }

  public TalsatraScriptContextBuilder parent(TalsatraScriptContext parent) {
    this.parent = parent;
    return this;
  }

  public TalsatraScriptContextBuilder name(String name) {
    this.name = name;
    return this;
  }

  public TalsatraScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
    return this;
  }

  public TalsatraScriptContextBuilder session(Session session) {
    this.session = session;
    return this;
  }

  public TalsatraScriptContextBuilder bindings(TalsatraBindings bindings) {
    this.bindings = bindings;
    return this;
  }

  public TalsatraScriptContextBuilder diagnostics(Diagnostics diagnostics) {
    this.diagnostics = diagnostics;
    return this;
  }

  /** A context under the parent given (if any). */
  public TalsatraScriptContext build() {
    return new TalsatraScriptContext(parent, name, serviceContext, session, bindings, diagnostics);
  }

  /** A top-level context (no parent). */
  public TalsatraScriptContext buildTop() {
    return new TalsatraScriptContext(null, name, serviceContext, session, bindings, diagnostics);
  }
}
