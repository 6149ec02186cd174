/*
 * Untyped visitor context that also carries a Session, fixed at construction, for visitors that
 * need it during traversal.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.torneno.core.expr.portable.common.Session;

public class SessionAwareContext extends Context<Object> {

    private final Session session;

    public SessionAwareContext(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

}
