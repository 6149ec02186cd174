/*
 * Expression function that reports whether an integration needs an OAuth access token that cannot
 * currently be obtained. It takes an integration template id and an optional connected system
 * UUID. The template registry maps the integration to its connected system descriptor. When a UUID
 * is given, the stored connected system's template key picks the template within that descriptor.
 * The result is true only when that template uses OAuth and the token service throws while
 * fetching a token. Integrations that are not plugin based, and lookups that find nothing, give
 * false.
 */
package com.torneno.connectedsystems.templateframework.functions.auth;

import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;

import java.util.Optional;

public class ConnectedSystemIntegrationIsOAuthMissingTokenFunction extends Function {
    private static final long serialVersionUID = 1L;
    /**
     * Argument names in positional order, matching the two index constants below.
     */
    private static final String[] keywords = {"integrationTemplateId", "connectedSystemUuid"};

    private static final int TEMPLATE_ID_INDEX = 0;
    private static final int CONNECTED_SYSTEM_UUID_INDEX = 1;

    private static final String FN_NAME = "connectedsystems_isOAuthMissingToken";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient CstOAuthTokenService oAuthTokenService;
    private final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;
    private final transient ConnectedSystemService connectedSystemService;

    public ConnectedSystemIntegrationIsOAuthMissingTokenFunction(
            CstOAuthTokenService oAuthTokenService,
            ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
            ConnectedSystemService connectedSystemService
            ) {
        this.oAuthTokenService = oAuthTokenService;
        this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
        this.connectedSystemService = connectedSystemService;
        setKeywords(keywords);
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] v, final TalsatraScriptContext con) throws ScriptException {
        // Exactly two arguments are required. Both values are cast to String, so a non-text
        // argument fails with ClassCastException.
        check(v, 2, 2);
        String integrationId = (String) v[TEMPLATE_ID_INDEX].getValue();
        String connectedSystemUuid = (String) v[CONNECTED_SYSTEM_UUID_INDEX].getValue();
        // An integration that is not plugin based returns false before any registry lookup is
        // made.
        if (!OutboundIntegrationDefinitionModule.isIntegrationTypePluginBased(integrationId)){
            return Value.FALSE;
        }

        // The integration template id is parsed and mapped to its connected system template id.
        // That id then selects the connected system descriptor, which holds the candidate
        // templates.
        IntegrationTemplateDescriptor integrationTemplateDescriptor = this.connectedSystemTemplateRegistry
                .getIntegrationTemplateDescriptor(TemplateId.parse(integrationId));
        TemplateId connectedSystemTemplateId = integrationTemplateDescriptor.getConnectedSystemTemplateId();

        ConnectedSystemDescriptor connectedSystemDescriptor = this.connectedSystemTemplateRegistry
                .getConnectedSystemDescriptor(connectedSystemTemplateId);

        ConnectedSystemTemplateDescriptor connectedSystemTemplateDescriptor;
        if (Strings.isNullOrEmpty(connectedSystemUuid)) {
            // Without a connected system, the template can only be resolved when the plugin has exactly one
            if (connectedSystemDescriptor.getConnectedSystemTemplateDescriptors().size() != 1) {
                return Value.FALSE;
            }
            connectedSystemTemplateDescriptor = connectedSystemDescriptor.getConnectedSystemTemplateDescriptors().get(0);
        } else {
            // With a UUID, the template is chosen by the stored system's
            // connectedSystemTemplateKey configuration entry. An unknown UUID gives false, but a
            // known system whose key matches no template throws a RuntimeException.
            Optional<ConnectedSystemData> connectedSystemOptional = this.connectedSystemService.getConnectedSystemByUuid(connectedSystemUuid);
            if (!connectedSystemOptional.isPresent()) {
                return Value.FALSE;
            }
            ConnectedSystemData connectedSystem = connectedSystemOptional.get();
            String cstKey = (String) ((Dictionary) connectedSystem.getConfigurationDescriptor().getValue()).get("connectedSystemTemplateKey").getValue();
            Optional<ConnectedSystemTemplateDescriptor> csTemplateOptional = connectedSystemDescriptor.getConnectedTemplateDescriptor(cstKey);
            if (!csTemplateOptional.isPresent()) {
                throw new RuntimeException("Connected System Template not found for key " + cstKey);
            }
            connectedSystemTemplateDescriptor = csTemplateOptional.get();
        }

        // A template that does not use OAuth never needs a token, so the result is false.
        if (!connectedSystemTemplateDescriptor.isOAuth()) {
            return Value.FALSE;
        }
        // Only a CstOAuthTokenServiceException counts as a missing token, and a returned token is
        // discarded. In the branch with no UUID, this call receives a null or empty UUID.
        try {
            this.oAuthTokenService.getAccessToken(connectedSystemUuid);
        } catch (CstOAuthTokenServiceException e) {
            return Value.TRUE;
        }

        // A token was returned, so nothing is missing.
        return Value.FALSE;
    }
}
