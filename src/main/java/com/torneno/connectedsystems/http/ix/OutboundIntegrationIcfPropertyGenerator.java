/*
 * Builds the parameterized export (ICF) properties for an outbound integration's basic-auth
 * username and password, and builds the auth helpers that the haul helper and utilities use on
 * import. On export, the shared config parameters are converted to a Value. The username helper
 * and then the password helper each add a property to one grouping and return updated parameters.
 * Properties are reported only when that grouping is non-empty. The friendly name map, built in
 * the constructor, turns each friendly path into the full field path given to the helpers.
 */
package com.torneno.connectedsystems.http.ix;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.ix.data.IcfPropertyGenerator;
import com.torneno.ix.data.IncludeSensitiveDataInIcf;
import com.torneno.ix.data.OutboundIntegrationIxAuthHelper;
import com.torneno.ix.data.OutboundIntegrationIxAuthHelperBuilder;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.util.BundleUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class OutboundIntegrationIcfPropertyGenerator implements IcfPropertyGenerator<OutboundIntegration> {

    protected static final String USERNAME_PATH = "sharedConfigParameters.authDetails.username";
    protected static final String PASSWORD_PATH = "sharedConfigParameters.authDetails.password";
    public static final String FRIENDLY_USERNAME_PATH = "username";
    public static final String FRIENDLY_PASSWORD_PATH = "password";

    /**
     * Ignores its value; used whenever the object's parameters must not be changed.
     */
    private static final Consumer<Value> NOOP_CONSUMER = v -> {
    };

    /**
     * Handed to the password helper; the username helper takes usernameEncryptionService instead.
     */
    private final InternalEncryptionService encryptionService;
    private final EncryptionService usernameEncryptionService;
    private final Map<String, String> friendlyNameMap;

    public OutboundIntegrationIcfPropertyGenerator(InternalEncryptionService encryptionService, EncryptionService usernameEncryptionService) {
        this.usernameEncryptionService = usernameEncryptionService;
        this.encryptionService = encryptionService;
        this.friendlyNameMap = createFriendlyNameMap();
    }

    @Override
    public boolean hasIcfProperties(OutboundIntegration outboundIntegration) {
        // Runs a non-sensitive pass without stripping, so the object is left unchanged. The result
        // is present only when basic auth added at least one property.
        return getIcfProperties(outboundIntegration, IncludeSensitiveDataInIcf.NO, StripDesignObjectForExport.NO).isPresent();
    }

    @Override
    public Optional<ParameterizedExportProperties> getIcfProperties(
            OutboundIntegration outboundIntegration,
            IncludeSensitiveDataInIcf includeSensitiveDataInIcf,
            StripDesignObjectForExport stripDesignObjectForExport) {
        // Each stays null unless its branch runs; the return picks the one that matches
        // includeSensitiveDataInIcf.
        Optional<ParameterizedExportProperties> icfPropertiesWithSensitiveData = null;
        Optional<ParameterizedExportProperties> icfPropertiesWithoutSensitiveData = null;

        if (includeSensitiveDataInIcf == IncludeSensitiveDataInIcf.YES) {
            icfPropertiesWithSensitiveData = getIcfPropertiesInternal(outboundIntegration, IncludeSensitiveDataInIcf.YES, NOOP_CONSUMER);
        }

        // With YES and no stripping, only the sensitive pass runs. With YES and stripping, both
        // passes run: the non-sensitive one only overwrites the object's parameters and its result
        // is discarded. With NO, this pass runs and its result is returned, and the object is
        // stripped only when requested.
        if (includeSensitiveDataInIcf == IncludeSensitiveDataInIcf.NO || stripDesignObjectForExport == StripDesignObjectForExport.YES) {
            // If exporting a design object, we need to set the object's sharedConfigParameters with the stripped down values
            Consumer<Value> exportedSharedConfigParamsCallback =
                    stripDesignObjectForExport == StripDesignObjectForExport.NO
                            ? NOOP_CONSUMER
                            : (strippedConfigParams) -> outboundIntegration.setSharedConfigParameters((TypedValue) strippedConfigParams.toTypedValue());
            icfPropertiesWithoutSensitiveData =
                    getIcfPropertiesInternal(outboundIntegration, IncludeSensitiveDataInIcf.NO, exportedSharedConfigParamsCallback);
        }

        return (includeSensitiveDataInIcf == IncludeSensitiveDataInIcf.YES)
                ? icfPropertiesWithSensitiveData
                : icfPropertiesWithoutSensitiveData;
    }

    private Optional<ParameterizedExportProperties> getIcfPropertiesInternal(
            OutboundIntegration outboundIntegration,
            IncludeSensitiveDataInIcf includeSensitiveDataInIcf,
            Consumer<Value> exportedSharedConfigParametersConsumer) {
        // Each pass builds a fresh Value from the object's current parameters, so the sensitive
        // pass in getIcfProperties reads them before the stripping pass changes the object.
        Value exportedSharedConfigParameters = API.typedValueToValue(outboundIntegration.getSharedConfigParameters());
        ParameterizedExportProperties exportProperties = new ParameterizedExportProperties();

        // The instruction text is supplied as a function of locale, so the header is resolved for
        // each locale from the object's name.
        ParameterizedExportProperties.ExportPropertyGrouping grouping = new ParameterizedExportProperties.ExportPropertyGrouping(
                locale ->
                        getInstructionText(locale, outboundIntegration));

        // The helpers built here use the administrator service context, not a caller's.
        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        if (OutboundIntegrationIxAuthHelper.isAuthTypeBasic(exportedSharedConfigParameters)) {
            exportedSharedConfigParameters = getUsernameAuthImporter(sc, includeSensitiveDataInIcf)
                    .addExportPropertyAndUpdateParameters(exportedSharedConfigParameters, grouping);
            exportedSharedConfigParameters = getPasswordAuthImporter(sc, includeSensitiveDataInIcf)
                    .addExportPropertyAndUpdateParameters(exportedSharedConfigParameters, grouping);
        }

        // The consumer sees the updated parameters only when a property was added. With an empty
        // grouping, which is the case for any non-basic auth type, nothing is stripped and
        // Optional.empty is returned.
        if (grouping.iterator().hasNext()) {
            exportProperties.addPropertyGrouping(grouping);
            exportedSharedConfigParametersConsumer.accept(exportedSharedConfigParameters);

            return Optional.of(exportProperties);
        }

        return Optional.empty();
    }

    private String getInstructionText(Locale locale, OutboundIntegration oi) {
        return BundleUtils.getText(ExportDriver.class, locale, "parameters.outboundIntegrationHeader",
                new String[] { oi.getName() });
    }

    /**
     * Username helper: friendly path username, full path taken from the friendly name map,
     * validated auth field username, and the username encryption service.
     */
    public OutboundIntegrationIxAuthHelper getUsernameAuthImporter(
            ServiceContext sc,
            IncludeSensitiveDataInIcf includeSensitiveDataInIcf) {
        return new OutboundIntegrationIxAuthHelperBuilder()
                .friendlyPath(FRIENDLY_USERNAME_PATH)
                .fullPath(ParameterizedImportProperties.fieldPathToValues(friendlyNameMap.get(FRIENDLY_USERNAME_PATH)))
                .authDetailsFieldToValidate("username")
                .usernameEncryptionService(usernameEncryptionService)
                .serviceContext(sc)
                .errorCode(ErrorCode.OUTBOUND_INTEGRATION_MISSING_PROPERTY_CREATE)
                .controlMask(getControlMask(includeSensitiveDataInIcf))
                .build();
    }

    /**
     * Same shape as the username helper, but with the password paths and the internal encryption
     * service.
     */
    public OutboundIntegrationIxAuthHelper getPasswordAuthImporter(
            ServiceContext sc,
            IncludeSensitiveDataInIcf includeSensitiveDataInIcf) {
        return new OutboundIntegrationIxAuthHelperBuilder()
                .friendlyPath(FRIENDLY_PASSWORD_PATH)
                .fullPath(ParameterizedImportProperties.fieldPathToValues(friendlyNameMap.get(FRIENDLY_PASSWORD_PATH)))
                .authDetailsFieldToValidate("password")
                .encryptionService(encryptionService)
                .serviceContext(sc)
                .errorCode(ErrorCode.OUTBOUND_INTEGRATION_MISSING_PROPERTY_CREATE)
                .controlMask(getControlMask(includeSensitiveDataInIcf))
                .build();
    }

    /**
     * Combines the fixed value 9 by bitwise OR with the encryption mask the auth helper returns
     * for the given sensitive-data setting.
     */
    static int getControlMask(IncludeSensitiveDataInIcf includeSensitiveDataInIcf) {
        return 9 | OutboundIntegrationIxAuthHelper.getEncryptedPropertyControlMaskForExport(includeSensitiveDataInIcf);
    }

    @SuppressWarnings("squid:S2068")
    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD")
    private Map<String, String> createFriendlyNameMap() {
        Map<String, String> friendlyNameMap = new HashMap<>();
        friendlyNameMap.put(FRIENDLY_USERNAME_PATH, USERNAME_PATH);
        friendlyNameMap.put(FRIENDLY_PASSWORD_PATH, PASSWORD_PATH);
        return friendlyNameMap;
    }
}
