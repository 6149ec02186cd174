/*
 * Builds, once at class load, an immutable dictionary that maps each BodyParseType constant's
 * lower-cased name to that constant's getValue string, and returns the same dictionary on every
 * call.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.converter.bodyparsing.BodyParseType;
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

/** Provides a mapping of each lower-cased body parse type name to the parse type's value for use in SAIL
 */

public class GetBodyParseTypesFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final Value<ImmutableDictionary> bodyParseTypeMap;
    private static final String FN_NAME = "integrationdesigner_getBodyParseTypes";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    static {
        FluentImmutableDictionary mapBuilder = FluentImmutableDictionary.create();

        for(BodyParseType parseEnum : BodyParseType.values()) {
            // The key is the enum constant name in lower case; for example, a constant named
            // FOO_BAR gives the key "foo_bar".
            String parseTypeKey = parseEnum.name().toLowerCase();

            // The value comes from getValue, not from the constant name, unlike the runtime parse
            // type map.
            Value<String> parseTypeValue = Type.STRING.valueOf(parseEnum.getValue());

            mapBuilder.put(parseTypeKey, parseTypeValue);
        }

        bodyParseTypeMap = mapBuilder.toValue();
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        // Arguments are ignored, and every call returns the one shared prebuilt dictionary.
        return bodyParseTypeMap;
    }
}
