/*
 * Script function that answers whether the connected system named by a template id has any
 * integration templates. Argument checks, the null-id case and the registry lookup live in the
 * shared helper. This class only supplies the non-empty-list test, so a null id yields false, and
 * so does a system with zero integration templates.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemHasIntegrationsFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedsystems_hasIntegrations";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Transient, so the helper is left out of the function's serialized form; it is assigned once
     * in the constructor.
     */
    private final transient ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper;

    /**
     * Construct a ConnectedSystemHasIntegrationsFunction object
     */
    public ConnectedSystemHasIntegrationsFunction(ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper) {
        this.connectedSystemInfoFunctionHelper = connectedSystemInfoFunctionHelper;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        return connectedSystemInfoFunctionHelper.evaluateDescriptorPredicate(
                value,
                csDescriptor -> !csDescriptor.getIntegrationTemplateDescriptors().isEmpty()
        );
    }
}
