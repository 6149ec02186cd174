/*
 * Builds, once at class load, an immutable dictionary that maps each RuntimeBodyParseType
 * constant's lower-cased name to its exact constant name, and returns that dictionary on every
 * call.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;

/** Provides a mapping of each lower-cased runtime body parse type name to the parse type's name for use in SAIL
 */

public class GetRuntimeBodyParseTypesFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final Value<ImmutableDictionary> runtimeBodyParseTypeMap;
    private static final String FN_NAME = "integrationdesigner_getRuntimeBodyParseTypes";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    static {
        FluentImmutableDictionary mapBuilder = FluentImmutableDictionary.create();

        for(RuntimeBodyParseType runtimeBodyParseType : RuntimeBodyParseType.values()) {
            // For a constant named FOO_BAR, the key is "foo_bar".
            String parseTypeKey = runtimeBodyParseType.name().toLowerCase();

            // The value is the unchanged constant name ("FOO_BAR" in the same example), so callers
            // can map a lower-case key back to the enum name.
            Value<String> parseTypeValue = Type.STRING.valueOf(runtimeBodyParseType.name());

            mapBuilder.put(parseTypeKey, parseTypeValue);
        }

        runtimeBodyParseTypeMap = mapBuilder.toValue();
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        // Arguments are ignored, and the shared prebuilt dictionary is returned each time.
        return runtimeBodyParseTypeMap;
    }
}
