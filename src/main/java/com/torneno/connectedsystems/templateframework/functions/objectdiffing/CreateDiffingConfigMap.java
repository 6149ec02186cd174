/*
 * Script function that turns two configuration descriptors into one diff display configuration.
 * eval reads six positional arguments, drops the state.DIFF_METADATA entry from both descriptors,
 * and picks one of three builders: the connected-system mapper, the descriptor mapper when both
 * integration types match, or a lone warning banner when they differ. Integrations then get
 * connected system name and integration type header entries prepended, and the result is a map
 * holding the entry list under contents plus a localized labelLiteral.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.connectedsystems.templateframework.Resources;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreateDiffingConfigMap extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedsystems_createDiffingConfigMap";
    /**
     * Registered in the SYS domain; ConnectedSystemsFrameworkDiffingSpringConfig uses this id as
     * the function's key in its supplier.
     */
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Keyword order fixes argument positions: eval reads the descriptors from indexes 0 and 1, the
     * integration types from 2 and 3, and the two flags from 4 and 5.
     */
    private static final String[] KEYWORDS = new String[] {"leftConfigurationDescriptor", "rightConfigurationDescriptor", "leftIntegrationType", "rightIntegrationType", "isConnectedSystem", "isRemoteComparison"};
    private static final String[] CONNECTED_SYSTEM_NAME_PATH = {"connectedSystem", "name"};
    /**
     * Path state then DIFF_METADATA, given to delete so that entry is left out of the comparison.
     */
    private static final Value[] DIFF_METEDATA_INDEX = {Type.STRING.valueOf("state"), Type.STRING.valueOf("DIFF_METADATA")};

    /**
     * Transient, so Java serialization of this function skips both mappers and a deserialized copy
     * would hold null for them.
     */
    private final transient ConfigurationDescriptorConfigurationMapper configurationDescriptorConfigurationMapper;
    private final transient ConnectedSystemSpecificConfigurationMapper connectedSystemConfigurationMapper;

    public CreateDiffingConfigMap(ConfigurationDescriptorConfigurationMapper configurationDescriptorConfigurationMapper,
                                  ConnectedSystemSpecificConfigurationMapper connectedSystemConfigurationMapper) {
        this.configurationDescriptorConfigurationMapper = configurationDescriptorConfigurationMapper;
        this.connectedSystemConfigurationMapper = connectedSystemConfigurationMapper;
        super.setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        Value leftConfigurationDescriptorDictionary = value[0].delete(DIFF_METEDATA_INDEX, context.getSession());
        Value rightConfigurationDescriptorDictionary = value[1].delete(DIFF_METEDATA_INDEX, context.getSession());
        // The integration types are read on every call but compared only for integrations, where
        // leftIntegrationType must be non-null because equals is called on it.
        String leftIntegrationType = (String) value[2].getValue();
        String rightIntegrationType = (String) value[3].getValue();
        boolean isConnectedSystem = value[4].booleanValue();
        boolean isRemoteComparison = value[5].booleanValue();
        // The context starts with just the two flags; the mappers later add the left and right
        // type maps, the field path and the property state.
        DiffConfigurationMapperContext mapperContext = new DiffConfigurationMapperContext(isConnectedSystem, isRemoteComparison);
        ImmutableDictionary configurationTalsatraMap = getConfigurationMap(leftConfigurationDescriptorDictionary, rightConfigurationDescriptorDictionary,
            leftIntegrationType, rightIntegrationType, mapperContext, context);
        return Type.MAP.valueOf(configurationTalsatraMap);
    }

    private ImmutableDictionary getConfigurationMap(Value leftConfigurationDescriptorDictionary, Value rightConfigurationDescriptorDictionary,
                                                    String leftIntegrationType, String rightIntegrationType,
                                                    DiffConfigurationMapperContext mapperContext, TalsatraScriptContext context) {
        Map<String, Value> configurationMap = new HashMap<>();
        List<ImmutableDictionary> contents;
        // Connected systems skip the integration-type comparison entirely; their mapper adds its
        // own template key and banner entries instead.
        if (mapperContext.isConnectedSystem()) {
            contents = connectedSystemConfigurationMapper.map(leftConfigurationDescriptorDictionary, rightConfigurationDescriptorDictionary,
                mapperContext, context.getLocale());
        } else if (leftIntegrationType.equals(rightIntegrationType)) {
            contents = configurationDescriptorConfigurationMapper.map(leftConfigurationDescriptorDictionary, rightConfigurationDescriptorDictionary, mapperContext);
        } else {
            contents = getDifferentOperationsMap();
        }
        // Both inserts go to index 0, so integrations end with the connected system name first and
        // the integration type second; for differing types the list reads name, type, warning
        // banner.
        if (!mapperContext.isConnectedSystem()) {
            addIntegrationTypeField(contents, context.getLocale());
            addConnectedSystemNameField(contents, context.getLocale());
        }
        addContentsToConfigurationMap(configurationMap, contents);
        setConfigurationLabelLiteralValue(configurationMap, context.getLocale());
        return ImmutableDictionary.of(configurationMap);
    }

    private void addContentsToConfigurationMap(Map<String, Value> configurationMap, List<ImmutableDictionary> contents) {
        // A zero-length array lets toArray allocate one of the right size; an empty contents list
        // yields an empty LIST_OF_MAP value.
        ImmutableDictionary[] contentsAsArray = contents.toArray(new ImmutableDictionary[0]);
        configurationMap.put("contents", Type.LIST_OF_MAP.valueOf(contentsAsArray));
    }

    private List<ImmutableDictionary> getDifferentOperationsMap() {
        Map<String, Value> innerConfigurationMap = new HashMap<>();
        innerConfigurationMap.put("handler", DODFrameworkConstants.DOD_INTEG_WARNINGBANNER);

        ImmutableDictionary warningBannerMap = ImmutableDictionary.of(innerConfigurationMap);
        // Returned as an ArrayList so the later add(0, ...) calls in getConfigurationMap can
        // insert the header entries.
        return new ArrayList<>(Arrays.asList(warningBannerMap));
    }

    private void addIntegrationTypeField(List<ImmutableDictionary> contents, Locale locale) {
        Map<String, Value> integrationTypeConfig = new HashMap<>();
        // This field is a single key, unlike the connected system name, which is addressed by a
        // path list.
        integrationTypeConfig.put("field", Type.STRING.valueOf("integrationType"));
        integrationTypeConfig.put("handler", DODFrameworkConstants.DOD_SIMPLE_TEXT_HANDLER);
        integrationTypeConfig.put("valueConversionFn", DODFrameworkConstants.DOD_INTEGRATION_TYPE_CONVERTER_FN);
        integrationTypeConfig.put("showWhenFn", DODFrameworkConstants.DOD_INTEGRATION_TYPE_SHOWWHEN_FN);
        integrationTypeConfig.put("labelLiteral", Type.STRING.valueOf(Resources.getOutboundIntegrationOperationLabel(locale)));
        contents.add(0, ImmutableDictionary.of(integrationTypeConfig));
    }

    private void addConnectedSystemNameField(List<ImmutableDictionary> contents, Locale locale) {
        Map<String, Value> connectedSystemNameConfig = new HashMap<>();
        connectedSystemNameConfig.put("field", Type.LIST_OF_STRING.valueOf(CONNECTED_SYSTEM_NAME_PATH));
        connectedSystemNameConfig.put("labelLiteral", Type.STRING.valueOf(Resources.getConnectedSystemNameLabel(locale)));
        connectedSystemNameConfig.put("emptyMessageFn", DODFrameworkConstants.DOD_INTEG_CS_EMPTY_MESSAGE_FN);
        connectedSystemNameConfig.put("handler", DODFrameworkConstants.DOD_SIMPLE_TEXT_HANDLER);
        contents.add(0, ImmutableDictionary.of(connectedSystemNameConfig));
    }

    private void setConfigurationLabelLiteralValue(Map<String, Value> configurationMap, Locale locale) {
        // Top-level label for the whole configuration, resolved for the caller's locale.
        configurationMap.put("labelLiteral", Type.STRING.valueOf(Resources.getOutboundintegrationConfigurationLabel(locale)));
    }
}
