/*
 * Adapts an outbound integration object to the import/export content haul lifecycle. Validation
 * runs first. Both validate methods run the import migration script on the object and then rebind
 * the basic-auth username and password in its shared config parameters. Create and both update
 * paths then regenerate the executable definition from the object's content before the standard
 * rule helpers persist it. Export delegates to the shared ICF property generator, which decides
 * whether credential properties are exported and whether the object itself is stripped.
 */
package com.torneno.connectedsystems.http.ix;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.connectedsystems.http.converter.OutboundIntegrationExpressionWriter;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.ix.data.ContentHaul;
import com.torneno.ix.data.IncludeSensitiveDataInIcf;
import com.torneno.ix.data.OutboundIntegrationIxAuthHelper;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.ix.data.content.ContentHaulHelper;
import com.torneno.ix.data.content.RuleContentHelperUtils;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.rules.util.RuleValidation;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.DuplicateExpressionException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Optional;

public class OutboundIntegrationContentHaulHelper implements ContentHaulHelper {
    // Import/Export a.k.a. Outbound Integration Content Haul Helper
    protected static final String USERNAME_PATH = "sharedConfigParameters.authDetails.username";
    protected static final String PASSWORD_PATH = "sharedConfigParameters.authDetails.password";
    public static final String FRIENDLY_USERNAME_PATH = "username";
    public static final String FRIENDLY_PASSWORD_PATH = "password";

    /**
     * Produces the definition expression string from the object's content; only
     * generateExecutionExpression uses it.
     */
    private final OutboundIntegrationExpressionWriter outboundIntegrationConverter;
    protected final OutboundIntegration outboundIntegration;
    protected final ContentHaul haul;
    /**
     * Supplies the username and password auth helpers used during validation and the ICF
     * properties used during export; it is also passed to OutboundIntegrationHaulUtilities on
     * create.
     */
    protected final OutboundIntegrationIcfPropertyGenerator icfPropertyGenerator;

    public OutboundIntegrationContentHaulHelper(
            OutboundIntegration outboundIntegration,
            ContentHaul haul,
            OutboundIntegrationExpressionWriter outboundIntegrationConverter,
            OutboundIntegrationIcfPropertyGenerator icfPropertyGenerator) {
        this.outboundIntegration = outboundIntegration;
        this.haul = haul;
        this.outboundIntegrationConverter = outboundIntegrationConverter;
        this.icfPropertyGenerator = icfPropertyGenerator;
    }

    @Override
    public Long create(String uuid, ImportDriver importDriver, ServiceContext sc) throws TalsatraException {
        // The definition is regenerated before the rule is created, so the stored rule carries an
        // expression that matches the imported content rather than the empty string populate
        // leaves.
        generateExecutionExpression();
        return RuleContentHelperUtils.createStandardRule(outboundIntegration, haul, uuid, sc);
    }

    @Override
    public Type getCoreType() {
        return Type.OUTBOUND_INTEGRATION;
    }

    @Override
    public LocaleString getDescription() {
        return new LocaleString(outboundIntegration.getDescription());
    }

    @Override
    public Object getIxObject() {
        return outboundIntegration;
    }

    /**
     * Final so subclasses cannot change what is registered on the haul; getIxObject can still be
     * overridden and decides which object is stored.
     */
    @Override
    public final void init() {
        haul.setIxObjectName(outboundIntegration.getName());
        haul.setIxObject(getIxObject());
    }

    /**
     * Clears the executable definition and resets a forum id of 0 to null.
     */
    @Override
    public void populate(Long id, ServiceContext sc) {
        // The definition is emptied here and rebuilt by generateExecutionExpression during create
        // or update. A forum of 0 becomes null. Comparing through Long.valueOf(0L).equals also
        // copes with a null forum without unboxing, so a null forum stays null.
        outboundIntegration.setDefinition("");
        if (Long.valueOf(0L).equals(outboundIntegration.getForum())) {
            outboundIntegration.setForum(null);
        }
    }

    @Override
    public final Long update(Long id, String uuid, ImportDriver importDriver, ServiceContext sc)
            throws TalsatraException {
        // Lock validation runs only when an audit log location is set and it is not the
        // configuration loader. With no location present, or during configuration loading, the
        // lock check is skipped.
        if (AuditLogLocationService.getCurrentLocation().isPresent()
                && !AuditLogLocationService.Location.CONFIGURATION_LOADER.equals(AuditLogLocationService.getCurrentLocation()
                        .get())) {
            DesignObjectLockService designObjectLockService = (DesignObjectLockService) ApplicationContextHolder.getBean(DesignObjectLockService.class);
            designObjectLockService.validateForLock(uuid, outboundIntegration.getName());
        }

        generateExecutionExpression();
        // setRoleMapOnUpdate returns the id of the new version, and setFieldsOnUpdate needs both
        // the old and the new id, so the role map must be set before the fields.
        Long newId = RuleContentHelperUtils.setRoleMapOnUpdate(outboundIntegration, haul, id, uuid, sc);
        RuleContentHelperUtils.setFieldsOnUpdate(outboundIntegration, id, newId, sc);
        return newId;
    }

    @Override
    public final Long updateIncomplete(Long id, String uuid, ImportDriver importDriver, ServiceContext sc)
            throws TalsatraException {
        // Same flow as update, but with no lock check and ending with the incomplete-update field
        // setter.
        generateExecutionExpression();
        Long newId = RuleContentHelperUtils.setRoleMapOnUpdate(outboundIntegration, haul, id, uuid, sc);
        RuleContentHelperUtils.setFieldsOnUpdateIncomplete(outboundIntegration, id, newId, sc);
        return newId;
    }

    @Override
    public void validateForCreate(String uuid, ServiceContext sc, Diagnostics diagnostics, boolean isDryRun)
            throws TalsatraException {
        // Migration runs before binding so the auth helpers see the shared config parameters in
        // their migrated form.
        OutboundIntegrationContentHaulMigration.migrate(outboundIntegration);
        OutboundIntegrationHaulUtilities.bindParameterizedImportProperties(this, haul, uuid, sc, outboundIntegration, icfPropertyGenerator);
        String ruleName = outboundIntegration.getName();
        // A name already used by an existing function stops the import with a duplicate-expression
        // error that carries the name and the uuid.
        if (RuleValidation.isExistingFunctionName(ruleName)) {
            throw new DuplicateExpressionException(ErrorCode.RULE_IMPORT_DUPLICATE_EXPRESSION, new Object[] { ruleName, outboundIntegration.getUuid() });
        }
    }

    @Override
    public void validateForUpdate(Long existingContentId, String uuid, ServiceContext sc, Diagnostics diagnostics, boolean isDryRun)
            throws TalsatraException {
        OutboundIntegrationContentHaulMigration.migrate(outboundIntegration);
        // Import properties are required even when the auth type is not basic: getImportProperties
        // throws a generic runtime error when the haul has none.
        Optional<ParameterizedImportProperties> optionalImportProperties = haul.getParameterizedImportProperties();
        Value exportedSharedConfigParameters = API.typedValueToValue(outboundIntegration.getSharedConfigParameters());
        ContentService contentService = ServiceLocator.getContentService(sc);
        // The target is the current version of the existing content; its shared config parameters
        // are passed to each auth helper alongside the incoming ones.
        OutboundIntegration targetOutboundIntegration = (OutboundIntegration) contentService.getVersion(existingContentId, ContentConstants.VERSION_CURRENT);
        Value targetSharedConfigParameters = API.typedValueToValue(targetOutboundIntegration.getSharedConfigParameters());
        ParameterizedImportProperties importProperties = getImportProperties(optionalImportProperties);

        // Username is validated before password. Each call returns updated parameters that the
        // next call receives, so reordering would change what the password helper sees.
        if (OutboundIntegrationIxAuthHelper.isAuthTypeBasic(exportedSharedConfigParameters)) {
            exportedSharedConfigParameters = icfPropertyGenerator.getUsernameAuthImporter(sc, IncludeSensitiveDataInIcf.NO)
                    .validateOiForUpdate(importProperties, exportedSharedConfigParameters, outboundIntegration.getConnectedSystemUuid(),
                            targetSharedConfigParameters);
            exportedSharedConfigParameters = icfPropertyGenerator.getPasswordAuthImporter(sc, IncludeSensitiveDataInIcf.NO)
                    .validateOiForUpdate(importProperties, exportedSharedConfigParameters, outboundIntegration.getConnectedSystemUuid(),
                            targetSharedConfigParameters);
        }

        // The parameters are written back before the rename check even when basic auth did not
        // apply, in which case they hold the values read at the start.
        outboundIntegration.setSharedConfigParameters((TypedValue) exportedSharedConfigParameters.toTypedValue());
        RuleContentHelperUtils.checkForRuleRename(existingContentId, uuid, sc, outboundIntegration);
    }

    private void setOutboundIntegrationExpression(OutboundIntegration outboundIntegration) {
        outboundIntegration.setConfigParameters(outboundIntegration.getConfigParameters());
    }

    private ParameterizedImportProperties getImportProperties(Optional<ParameterizedImportProperties> optionalImportProperties) {
        return optionalImportProperties.orElseThrow(() ->
                new TalsatraRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR, new Object[0]));
    }

    /**
     * Sets the config parameters through their setter, asks the converter for a definition built
     * from the object and stores it. Create, update and updateIncomplete all call this before
     * saving.
     */
    protected void generateExecutionExpression() {
        setOutboundIntegrationExpression(outboundIntegration);
        String def = outboundIntegrationConverter.generateExecutionExpressionFromContent(outboundIntegration);
        outboundIntegration.setDefinition(def);
    }

    @Override
    public Optional<ParameterizedExportProperties> getParameterizedExportProperties(StripDesignObjectForExport stripDesignObjectForExport) {
        // Non-sensitive export; when stripping is requested, the generator also overwrites this
        // object's shared config parameters with the stripped values.
        return icfPropertyGenerator.getIcfProperties(outboundIntegration, IncludeSensitiveDataInIcf.NO, stripDesignObjectForExport);
    }

    @Override
    public Optional<ParameterizedExportProperties> getParameterizedExportPropertiesWithSensitiveData(StripDesignObjectForExport stripDesignObjectForExport) {
        // Returns properties that include sensitive data. When stripping is requested, the
        // generator still runs a non-sensitive pass, used only to strip the object.
        return icfPropertyGenerator.getIcfProperties(outboundIntegration, IncludeSensitiveDataInIcf.YES, stripDesignObjectForExport);
    }
}
