/*
 * Returns a dictionary holding the process id that is cached on the script context under
 * CallIntegrationNodeProcessId, together with the context's effective username, both as strings.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetLoggingContextFunction extends Function {
    public static final String FN_NAME = "integrationdesigner_getLoggingContext";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    public static final String PROCESS_ID_KEY = "CallIntegrationNodeProcessId";
    public static final String USERNAME_KEY = "username";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        String processIdObject = (String) context.getCachedObject(PROCESS_ID_KEY);
        // String.valueOf turns a missing cached id into the text "null", so the process id entry
        // is never a null value.
        String processId = String.valueOf(processIdObject);

        // Both keys are always present in the returned dictionary.
        return (DictionaryBuilder.builder()
                .add(PROCESS_ID_KEY, Type.STRING.valueOf(processId))
                .add(USERNAME_KEY, Type.STRING.valueOf(context.getEffectiveUsername()))).buildValue();
    }
}
