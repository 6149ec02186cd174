/*
 * Expression function that tells whether a connected system template uses OAuth. Argument handling
 * and template lookup are delegated to ConnectedSystemInfoFunctionHelper. The helper applies the
 * isOAuth predicate to the descriptor it resolves.
 */
package com.torneno.connectedsystems.templateframework.functions.auth;

import com.torneno.connectedsystems.templateframework.functions.info.ConnectedSystemInfoFunctionHelper;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * The purpose of this function is to return true or false based on whether the
 * provided template uses OAuth
 */
public class ConnectedSystemIsOAuthFunction extends Function {
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "connectedsystems_isOAuth_talsatra_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Argument names in positional order: the template id, then the connected system template key.
     */
    private static final String[] KEYWORDS = {"templateId", "connectedSystemTemplateKey"};

    private final transient ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper;

    public ConnectedSystemIsOAuthFunction(
            ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper) {
        this.connectedSystemInfoFunctionHelper = connectedSystemInfoFunctionHelper;
        // Registers the argument names with the Function base class.
        super.setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] v, TalsatraScriptContext con) throws ScriptException {
        // No arity check is made here. The raw argument array goes to the helper along with the
        // isOAuth method reference, and the helper's result is returned unchanged.
        return connectedSystemInfoFunctionHelper.evaluateTemplateDescriptorPredicate(v, ConnectedSystemTemplateDescriptor::isOAuth);
    }

}
