/*
 * Runs an integration expression as a test and wraps its outcome in an outbound integration test
 * result record. The arguments are the expression, a rule input dictionary that is turned into
 * bindings, the enabled diagnostic names, and an optional plugin id. After evaluation, the
 * bookkeeping entries (diagnostics and the two parse types) are taken out of the result
 * dictionary. The parse types are copied into fields of their own, and the remaining dictionary
 * becomes the record's value. The cstf diagnostic must be read before the diagnostics entry is
 * deleted, because it is built from that entry.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.converter.DiagnosticTimeConverter;
import com.torneno.connectedsystems.http.converter.RuleInputDictionaryConverter;
import com.torneno.connectedsystems.http.converter.bodyparsing.BodyParserRegistry;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DiagnosticConstants;
import com.torneno.core.expr.portable.cdt.OutboundIntegrationTestResultConstants;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.monitoring.Diagnostics;
import com.torneno.core.monitoring.DiagnosticsImpl;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentRecord;
import com.torneno.integration.evaluate.IntegrationExpressionEvaluator;

import java.util.Optional;

/**
 * Public script function that returns an outbound integration test result record for the given
 * expression and inputs.
 */
public class EvaluateIntegrationExpression extends PublicFunction {
    public static final String FN_NAME = "evaluateOutboundIntegrationExpression_talsatra_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final long serialVersionUID = 1L;

    public static final String EVALUATION_DIAGNOSTICS_KEY = "diagnostics";
    public static final String CSTF_DIAGNOSTIC_KEY = "com.talsatra.cstf.getData";

    /**
     * Filled in on first use by getOutboundIntegrationTestResultType and reused after that; it
     * starts as null because the lookup is deferred.
     */
    private Type outboundIntegrationTestResultType = null;

    /**
     * Transient, so it is not part of the serialized form of this function.
     */
    private final transient BodyParserRegistry bodyParserRegistry;

    public EvaluateIntegrationExpression(BodyParserRegistry bodyParserRegistry) {
        this.bodyParserRegistry = bodyParserRegistry;
    }

    @Override
    public final boolean hideFromTrace() {
        return true;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
        return runEvalWithContextUsingNewContext(value, scriptContext);
    }

    private Value<?> runEvalWithContextUsingNewContext(Value[] params, TalsatraScriptContext scriptContext)
            throws ScriptException {
        // Accepts three or four arguments: expression, rule input dictionary, enabled diagnostic
        // names, and optionally a plugin id.
        check(params, 3, 4);
        String expr = Type.STRING.castStorage(params[0], scriptContext);
        Dictionary ruleInputDictionary = Type.DICTIONARY.castStorage(params[1], scriptContext);
        String[] enabledDiagnosticNames =  Type.LIST_OF_STRING.castStorage(params[2], scriptContext);

        /**
         * The optional fourth parameter is the plugin id used when recording diagnostic timings.
         * It defaults to the HTTP system plugin.
         */
        String pluginId = "system.http";
        if(params.length == 4) {
            pluginId = Type.STRING.castStorage(params[3], scriptContext);
        }

        // Only the names in enabledDiagnosticNames count as enabled, so isEnabled further down
        // checks against this list.
        Diagnostics diagnostics = new DiagnosticsImpl(enabledDiagnosticNames);

        // Evaluate the expression with bindings built from the rule input dictionary.
        TalsatraBindings testBindings = RuleInputDictionaryConverter.convertRuleInputDictionaryToBindings(
                ruleInputDictionary);
        IntegrationExpressionEvaluator evaluator = new IntegrationExpressionEvaluator(scriptContext.getServiceContext(),
                expr, testBindings, diagnostics);

        // The evaluated result carries both the result value and whether the expression was a
        // write; the write flag goes into the record's isWrite field.
        IntegrationExpressionEvaluator.EvaluatedIntegrationResult evaluatedIntegrationResult = evaluator.evaluate();
        Value integrationResult = evaluatedIntegrationResult.getValueResult();

        // This must run before the diagnostics entry is deleted below, because getCstfDiagnostic
        // reads that entry from the same result.
        if (diagnostics.isEnabled(CSTF_DIAGNOSTIC_KEY)) {
            Diagnostic cstfDiagnostics = getCstfDiagnostic(integrationResult, scriptContext);
            diagnostics.add(cstfDiagnostics);
        }

        // The result value is treated as a Dictionary; the parse-type and success lookups below
        // depend on this cast.
        Dictionary resultDictionary = (Dictionary) integrationResult.getValue();

        // Removes the raw diagnostics entry so it does not appear in the returned value; when the
        // cstf diagnostic is enabled it is returned separately in the record's diagnostics field.
        if (resultDictionary.containsKey(EVALUATION_DIAGNOSTICS_KEY)) {
            resultDictionary = resultDictionary.delete(EVALUATION_DIAGNOSTICS_KEY);
        }

        String inferredParseType = null;
        // Each parse type is moved from the dictionary into its own record field, so it does not
        // appear twice.
        if (resultDictionary.containsKey("inferredParseType")) {
            inferredParseType = (String) resultDictionary.getAtKey("inferredParseType");
            resultDictionary = resultDictionary.delete("inferredParseType");
        }

        String currentParseType = null;
        if (resultDictionary.containsKey("currentParseType")) {
            currentParseType = (String) resultDictionary.getAtKey("currentParseType");
            resultDictionary = resultDictionary.delete("currentParseType");
        }

        // Defaults to false when the result has no success entry
        Value isSuccess = resultDictionary.containsKey("success") ?
                resultDictionary.getValue("success") :
                Value.FALSE;

        // Builds the test result record from the cleaned dictionary; success, value, isWrite and
        // both parse types are always set, even when a parse type is null.
        FluentRecord testResult = FluentRecord.create(getOutboundIntegrationTestResultType())
                .put("success", isSuccess)
                .put("value", Type.DICTIONARY.valueOf(resultDictionary))
                .put("isWrite", Boolean.valueOf(evaluatedIntegrationResult.isWrite()))
                .put("inferredParseType", Type.STRING.valueOf(inferredParseType))
                .put("currentParseType", Type.STRING.valueOf(currentParseType));

        // Only the single diagnostic that getLast returns is attached and used for timings; other
        // recorded diagnostics are not placed in the record.
        Optional<Diagnostic> lastDiagnostic = diagnostics.getLast();

        if (lastDiagnostic.isPresent()) {
            testResult.put("diagnostics", lastDiagnostic.get().toValue());
            // The timings are recorded against pluginId, which is "system.http" unless a fourth
            // argument was passed.
            DiagnosticTimeConverter.addTimings(testResult,lastDiagnostic.get(), pluginId);
        }

        return testResult.toValue();
    }

    /**
     * Turns the result's diagnostics entry into a Diagnostic by casting it to the diagnostic
     * record type and reading its name, value and timestamp; the timestamp is stored as a double
     * and converted with Cast.toTimestamp.
     */
    private Diagnostic getCstfDiagnostic(Value integrationResult, TalsatraScriptContext scriptContext) {
        Dictionary resultValue = (Dictionary) integrationResult.getValue();
        Value resultDiagnostic = resultValue.get(EVALUATION_DIAGNOSTICS_KEY).getRuntimeValue();
        Type<Object> diagnosticType = Type.getType(DiagnosticConstants.QNAME);
        com.torneno.core.data.Record record = (com.torneno.core.data.Record) diagnosticType.castStorage(
                resultDiagnostic, scriptContext);
        double timestamp = (double) record.get("timestamp");
        return new Diagnostic(
            (String) record.get("name"),
            (Value) record.get("value"),
            Cast.toTimestamp(timestamp)
        );
    }

    /**
     * Looks up the type by qualified name once, then returns the cached instance.
     */
    private Type getOutboundIntegrationTestResultType() {
        if (outboundIntegrationTestResultType == null) {
            outboundIntegrationTestResultType = Type.getType(OutboundIntegrationTestResultConstants.QNAME);
        }
        return outboundIntegrationTestResultType;
    }

    /**
     * Classifies this function as connector-bound for resource accounting.
     */
    public ResourceBoundCategory getResourceBoundCategory() {
        return ResourceBoundCategory.CONNECTOR;
    }
}
