/*
 * Climbs the script context chain to the nearest context whose name matches the nested context of
 * the v3 HTTP read or write system rule. It then returns the bindings of that context's parent as
 * a dictionary keyed by binding id. It throws if it reaches the top parent without a match.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.Map;

/** Returns the bindings of the context that called the HTTP read or write system rule, keyed by binding id.
 */

public class GetParentBindingsFunction extends PublicFunction {

    public static final String FN_NAME = "integrationdesigner_getparentbindings_talsatra_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * Matches a whole name such as "Rule nestedContext(integrationdesigner_httpread_v3)";
     * String.matches requires the entire name to match, so substrings are not enough.
     */
    private static final String REGEX_FOR_SYSRULES = "Rule nestedContext\\(integrationdesigner_(httpread_v3|httpwrite_v3)\\)";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        TalsatraScriptContext currentContext = context;

        // A null name counts as no match, which guards the matches call.
        while(currentContext.getName() == null || !currentContext.getName().matches(REGEX_FOR_SYSRULES)) {
            // The search stops when the next parent would be the top parent, so the top-level
            // context itself is never tested against the pattern.
            if (currentContext.getTalsatraScriptParent() == currentContext.getTalsatraTopParent()) {
                throw new ScriptException("Functions not found by regex " + REGEX_FOR_SYSRULES);
            }
            currentContext = currentContext.getTalsatraScriptParent();
        }
        // The bindings come from the caller of the matched system rule context, not from the
        // matched context itself.
        TalsatraScriptContext bindingContext = currentContext.getTalsatraScriptParent();
        FluentDictionary dictionary = FluentDictionary.create();
        toFluentDictionary(bindingContext.getBindings(), dictionary);
        return dictionary.toValue();
    }

    private void toFluentDictionary(TalsatraBindings bindings, FluentDictionary dictionary) {
        for (Map.Entry<Id, Value> entry : bindings.entrySet()) {
            Id key = entry.getKey();
            Value bindingValue = entry.getValue();
            // Each binding id is written through toString(true) as the key; if two ids render to
            // the same string, the later entry in iteration order is the one kept.
            dictionary.put(key.toString(true), bindingValue);
        }
    }
}
