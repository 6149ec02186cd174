/*
 * Saves an OAuth test configuration for a connected system, for privileged users only. eval reads
 * the client and token settings from a dictionary argument, adds the connected-system uuid and
 * custom headers, marks the configuration to save its token, and stores it in the validation
 * store. The string that saveTestConfig returns is handed back to the caller.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.SbafUserCheck;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ConnectedSystemSbafOAuthSaveTestConfigurationFunction extends Function {

    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "save_sbaf_oauth_test_configuration";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final OAuthConfigurationValidationStore oAuthConfigurationValidationStore;

    private final transient SbafUserCheck sbafUserCheck;

    public ConnectedSystemSbafOAuthSaveTestConfigurationFunction(
            OAuthConfigurationValidationStore oAuthConfigurationValidationStore,
            SbafUserCheck sbafUserCheck
    ) {
        this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
        this.sbafUserCheck = sbafUserCheck;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        // The privilege check runs before the argument count check, so an unprivileged caller gets
        // the privileges error even when the arguments are wrong.
        if (!sbafUserCheck.isPrivilegedUser()) {
            throw new TalsatraRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES);
        }
        ParameterCountException.check(value, 2, 2);
        // Only the dictionary argument is unwrapped with Devariant; the uuid is read straight from
        // the second value.
        Dictionary authDetails = (Dictionary) (Devariant.devariant(value[0])).getValue();
        String csUuid = (String) value[1].getValue();

        OAuthConfiguration oAuthConfiguration = new OAuthConfiguration();
        oAuthConfiguration.setCsUuid(csUuid);
        // Each setting is cast to String, so a non-string value under one of these keys fails with
        // a ClassCastException.
        oAuthConfiguration.setClientId((String) authDetails.getAtKey("clientId"));
        oAuthConfiguration.setClientSecret((String) authDetails.getAtKey("clientSecret"));
        oAuthConfiguration.setTokenRequestUrl((String) authDetails.getAtKey("tokenUrl"));
        oAuthConfiguration.setRefreshTokenRequestUrl((String) authDetails.getAtKey("refreshTokenUrl"));
        oAuthConfiguration.setScope((String) authDetails.getAtKey("scope"));
        oAuthConfiguration.setHeaders(ConnectedSystemAuthUtil.extractCustomHeaders(authDetails));
        // Every configuration saved here has saveToken set to true.
        oAuthConfiguration.setSaveToken(true);

        return Type.STRING.valueOf(oAuthConfigurationValidationStore.saveTestConfig(oAuthConfiguration));
    }

}
