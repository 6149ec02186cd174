/*
 * Script function that reports whether a proposed connected system name is still free. eval takes
 * exactly one argument, loads every connected system under the connected-systems root folder
 * through getAll, and compares names without regard to case. The returned boolean is true only
 * when no name matches, so "Billing" counts as taken if "billing" exists.
 */
package com.torneno.connectedsystems.function;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.API;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.List;

public class ConnectedSystemCheckDuplicateNameFunction extends PublicFunction {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connected_system_checkDuplicateName";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient LegacyServiceProvider legacyServiceProvider;
    private transient ConnectedSystemService connectedSystemService;

    public ConnectedSystemCheckDuplicateNameFunction(
        LegacyServiceProvider legacyServiceProvider,
        ConnectedSystemService connectedSystemService
    ) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.connectedSystemService = connectedSystemService;
    }

    public Value eval(EvalPath evalPath, Value[] value, final TalsatraScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // The single argument's raw value is cast directly to String.
        final String proposedName = (String) value[0].getValue();

        List<ConnectedSystem> csList = getAll();
        // Iterators.any stops at the first name that matches.
        boolean hasMatch = Iterators.any(
            csList.iterator(),
            new Predicate<ConnectedSystem>() {
                @Override
                public boolean apply(ConnectedSystem input) {
                    return input.getName().equalsIgnoreCase(proposedName);
                }
            }
        );

        // The flag is negated, so the result means the name is available: true when hasMatch is
        // false.
        TypedValue tv = new TypedValue(TalsatraTypeLong.BOOLEAN, !hasMatch);
        return API.typedValueToValue(tv);
    }

    /**
     * Looks up the root folder by its fixed uuid and falls back to KNOWLEDGE_ROOT when that lookup
     * returns null. It then fetches the folder's children with the filter and modifiers below. Any
     * exception, including a failed cast of a child to ConnectedSystem, is rethrown wrapped in
     * IllegalStateException.
     */
    public List<ConnectedSystem> getAll() {
        ContentFilter filter = getContentFilter();
        Integer modifiers = getModifiers();
        List<ConnectedSystem> csList = new ArrayList<ConnectedSystem>();

        try {
            ContentService cs = legacyServiceProvider.getContentService();
            Long rootId = cs.getIdByUuid("SYSTEM_CONNECTED_SYSTEMS_ROOT_FOLDER");
            rootId = rootId == null ? ContentConstants.KNOWLEDGE_ROOT : rootId;
            Content[] contents = connectedSystemService.getAllChildren(rootId, filter, modifiers);

            for (Content content : contents) {
                csList.add((ConnectedSystem) (Object) content);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return csList;
    }

    private ContentFilter getContentFilter() {
        ContentFilter cf = new ContentFilter(64, 200000);
        return cf;
    }

    private Integer getModifiers() {
        return 0;
    }
}
