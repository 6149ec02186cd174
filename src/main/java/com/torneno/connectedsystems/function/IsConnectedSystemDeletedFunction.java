/*
 * Script function that reports whether a connected system uuid no longer resolves to a current
 * version. eval reads the one argument as text, and isConnectedSystemDeleted loads the current
 * version as admin. A successful load means the system is not deleted. A blank uuid, or a failure
 * caused by InvalidContentException, counts as deleted.
 */
package com.torneno.connectedsystems.function;

import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import org.apache.commons.lang.StringUtils;

public class IsConnectedSystemDeletedFunction extends PublicFunction {

    private static final long serialVersionUID = 1L;
    private static final int CS_UUID_INDEX = 0;
    private static final String FN_NAME = "connectedsystems_isConnectedSystemDeleted_talsatra_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient ConnectedSystemService connectedSystemService;

    public IsConnectedSystemDeletedFunction(ConnectedSystemService connectedSystemService) {
        this.connectedSystemService = connectedSystemService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
        check(value, 1, 1);
        // toString is used, so an argument value that is not a String is accepted in its text
        // form.
        String connectedSystemUuid = value[CS_UUID_INDEX].getValue().toString();
        return Type.getBooleanValue(isConnectedSystemDeleted(connectedSystemUuid));
    }

    private boolean isConnectedSystemDeleted(String connectedSystemUuid) {
        // A blank uuid is treated as deleted: "" or "  " gives true with no lookup.
        if (StringUtils.isBlank(connectedSystemUuid)) {
            return true;
        }

        // Only whether getVersion returns matters; its result is discarded.
        return (Boolean) SpringSecurityContextHelper.runAsAdmin(() -> {
            try {
                connectedSystemService.getVersion(connectedSystemUuid, ContentConstants.VERSION_CURRENT);
                return false;
            } catch (Exception e) {
                // Other failures are rethrown rather than mapped to a boolean, unlike the base URL
                // function, which logs them and returns null.
                if (e.getCause() instanceof InvalidContentException) {
                    return true;
                }

                throw e;
            }
        });
    }
}
