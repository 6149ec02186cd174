package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.oauth.SbafUserCheck;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * This function is used to generate the URL of the SAML assertion consumer endpoint under the suite base URI,
 * carrying the given authID as query parameter. It fails with insufficient privileges unless the current
 * user is allowed to authorize.
 * <p>
 * Can be called with function:
 * <p>
 * <function_name>(<code>authID</code>)
 * <p>
 * The following parameters are required:
 * <ul>
 *     <li><code>authID</code> - Unique identifier used to keep track of SAML assertion retrieval request.</li>
 * </ul>
 * <p>
 * Example:
 * get_oauth_saml_authorization_url("2360c8bd37984f548bb9f8e78208be3f")
 */
public class ConnectedSystemOAuthSamlAuthorizationRedirectUrlFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "get_oauth_saml_authorization_url";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient SbafUserCheck sbafUserCheck;

    public ConnectedSystemOAuthSamlAuthorizationRedirectUrlFunction(SbafUserCheck sbafUserCheck) {
        this.sbafUserCheck = sbafUserCheck;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        // The privilege check runs before the argument count check. A user who may not authorize
        // therefore gets insufficient privileges whatever the arguments.
        if (!sbafUserCheck.isValidSbafUserAndAllowedToAuthorize()) {
            throw new TalsatraRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES);
        }

        ParameterCountException.check(value, 1, 1);

        String authID = (String) value[0].getValue();

        // The suite base URI, including any path it carries, is the prefix of the returned URL.
        String baseUrl = context.getExpressionEnvironment().getSettingsProvider().getSuiteBaseUri();

        // The path is appended to the base path, so a base path of "/suite" gives
        // "/suite/saml/AssertionConsumer?authID=<authID>". build() does not encode, so authID
        // appears as passed.
        String url = UriComponentsBuilder.fromUriString(baseUrl)
                .path("/saml/AssertionConsumer")
                .queryParam("authID", Collections.singletonList(authID))
                .build()
                .toUriString();
        return Type.STRING.valueOf(url);
    }
}
