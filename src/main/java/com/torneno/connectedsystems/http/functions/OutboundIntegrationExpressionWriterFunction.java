/*
 * Exposes to expressions a function that turns an integration definition record into the text of
 * its execution expression. It takes exactly one argument, hands the record to the injected
 * writer, and returns the writer's output as a string value.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.converter.OutboundIntegrationExpressionWriter;
import com.torneno.core.data.Record;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class OutboundIntegrationExpressionWriterFunction extends PublicFunction {

    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "integrationdesigner_generateExpressionFromDefinition_talsatra_internal";
    public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Marked transient, so Java serialization skips the writer and a deserialized instance holds
     * null here.
     */
    private final transient OutboundIntegrationExpressionWriter outboundIntegrationExpressionWriter;

    public OutboundIntegrationExpressionWriterFunction(OutboundIntegrationExpressionWriter outboundIntegrationExpressionWriter) {
        this.outboundIntegrationExpressionWriter = outboundIntegrationExpressionWriter;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        check(value, 1, 1);
        // The argument must hold a Record; any other value fails this cast with a
        // ClassCastException.
        Record integrationRecord = (Record) value[0].getValue();
        String expr = outboundIntegrationExpressionWriter.generateExecutionExpressionFromSail(integrationRecord);
        return Type.STRING.valueOf(expr);
    }
}
