/*
 * Exposes a one-argument expression function that returns TRUE only when the given template id is
 * non-empty and starts with the data source type prefix, and FALSE otherwise.
 */
package com.torneno.connectedsystems.function;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;

/** SAIL function to determine if templateId is for a DataSource. */
public class ConnectedSystemIsDataSourceFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedsystems_isDataSource";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public String[] getKeywords() {
        // Declares one parameter, the same count that eval requires.
        return new String[]{"templateId"};
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
        check(value, 1, 1);
        String templateId = (String) value[0].getValue();
        // The literal equals DataSourceCacheListener.DATA_SOURCE_TYPE_PREFIX, so
        // "plugin.[DataSource].x" yields TRUE here and is cleared there.
        if (!Strings.isNullOrEmpty(templateId) && templateId.startsWith("plugin.[DataSource].")) {
            return Value.TRUE;
        }
        return Value.FALSE;
    }
}
