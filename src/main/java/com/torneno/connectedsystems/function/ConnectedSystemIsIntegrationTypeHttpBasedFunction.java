/*
 * Script function that takes one integration type string and returns a boolean Value telling
 * whether OutboundIntegrationDefinitionModule classifies that type as HTTP-based.
 */
package com.torneno.connectedsystems.function;

import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.core.Constants;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemIsIntegrationTypeHttpBasedFunction extends PublicFunction {

    private static final long serialVersionUID = 1L;
    private static final int INTEGRATION_TYPE_INDEX = 0;
    private static final String FN_NAME = "connectedsystems_isIntegrationTypeHttpBased";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
        check(value, 1, 1);
        String integrationType = (String) value[INTEGRATION_TYPE_INDEX].getValue();
        // A null argument short-circuits to false before the module is consulted. The flag is
        // picked as a Constants integer and then wrapped by Type.BOOLEAN.
        Integer booleanVal =
            integrationType != null && OutboundIntegrationDefinitionModule.isIntegrationTypeHttpBased(integrationType)
                ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
        return Type.BOOLEAN.valueOf(booleanVal);
    }
}
