/*
 * Context for expression-state conversion that holds the type definitions and evaluation session
 * in its key-value data, read back through typed getters.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public class ExpressionStateConversionContext extends UntrimmableContext<AbstractTalsatraMap> {

    private static final String TYPES_KEY = "TYPES";
    private static final String SESSION_KEY = "SESSION";

	/**
	 * Both are kept under fixed keys in the inherited data map; a later put on the same key
	 * replaces them, and the getters' casts then apply to that value.
	 */
	public ExpressionStateConversionContext(final Value types, final Session session) {
        super();
        put(TYPES_KEY, types);
        put(SESSION_KEY, session);
    }

    public Value getTypes() {
        return ((Value) get(TYPES_KEY));
    }

    public Session getSession() {
        return ((Session) get(SESSION_KEY));
    }

}
