/*
 * Binds the username and password in an outbound integration's shared config parameters from a
 * haul's import properties while the object is being created. The parameters are converted to a
 * Value. When the auth type is basic, they pass through the username auth helper and then the
 * password auth helper, and the result is written back to the object as a typed value.
 */
package com.torneno.connectedsystems.http.ix;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.ix.data.ContentHaul;
import com.torneno.ix.data.IncludeSensitiveDataInIcf;
import com.torneno.ix.data.OutboundIntegrationIxAuthHelper;
import com.torneno.ix.data.content.ContentHaulHelper;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Optional;

public interface OutboundIntegrationHaulUtilities {

    static void bindParameterizedImportProperties(
            ContentHaulHelper haulHelper,
            ContentHaul haul,
            String uuid,
            ServiceContext sc,
            OutboundIntegration outboundIntegration,
            OutboundIntegrationIcfPropertyGenerator icfPropertyGenerator) throws TalsatraException {
        Optional<ParameterizedImportProperties> optionalImportProperties = haul.getParameterizedImportProperties();
        // A haul without import properties fails here with a generic runtime error before any auth
        // check, so these properties are required even for non-basic auth.
        ParameterizedImportProperties importProperties = optionalImportProperties.orElseThrow(() ->
                new TalsatraRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR, new Object[0]));

        Value exportedSharedConfigParameters = API.typedValueToValue(outboundIntegration.getSharedConfigParameters());
        if (OutboundIntegrationIxAuthHelper.isAuthTypeBasic(exportedSharedConfigParameters)) {
            // Each helper returns the updated parameters, and the password helper receives the
            // username helper's output, so the order matters.
            exportedSharedConfigParameters = icfPropertyGenerator.getUsernameAuthImporter(sc, IncludeSensitiveDataInIcf.NO)
                    .validateForCreate(importProperties, exportedSharedConfigParameters, uuid);

            exportedSharedConfigParameters = icfPropertyGenerator.getPasswordAuthImporter(sc, IncludeSensitiveDataInIcf.NO)
                    .validateForCreate(importProperties, exportedSharedConfigParameters, uuid);
        }
        outboundIntegration.setSharedConfigParameters((TypedValue) exportedSharedConfigParameters.toTypedValue());
    }
}
