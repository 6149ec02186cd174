/*
 * Builds the list of diff display entries for a connected system's configuration descriptor. When
 * both sides carry the same non-empty connectedSystemTemplateKey, the entries come from
 * ConfigurationDescriptorConfigurationMapper.map over the merged state; otherwise a single
 * authentication warning-banner entry takes their place. Two fixed entries are then prepended in
 * both cases, so the result begins with the template key field, then the import warning banner,
 * then the remaining entries.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.connectedsystems.templateframework.Resources;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConnectedSystemSpecificConfigurationMapper {
    private final ConfigurationDescriptorConfigurationMapper configurationDescriptorConfigurationMapper;
    /**
     * Path of the template key inside a connected system object; it shares the
     * sharedParameters.configurationDescriptor prefix with the state path used by
     * ConfigurationDescriptorConfigurationMapper.
     */
    private static final String[] CONNECTED_SYSTEM_TEMPLATE_KEY_PATH = {"sharedParameters", "configurationDescriptor", "connectedSystemTemplateKey"};

    public ConnectedSystemSpecificConfigurationMapper(ConfigurationDescriptorConfigurationMapper configurationDescriptorConfigurationMapper) {
        this.configurationDescriptorConfigurationMapper = configurationDescriptorConfigurationMapper;
    }

    public List<ImmutableDictionary> map(Value leftConfigurationDescriptorDictionary, Value rightConfigurationDescriptorDictionary,
                                         DiffConfigurationMapperContext mapperContext, Locale locale) {
        // Precondition: each descriptor value must wrap a map, because it is cast and read here
        // before any other check.
        final Value leftCstKey = ((AbstractTalsatraMap) leftConfigurationDescriptorDictionary.getValue()).get("connectedSystemTemplateKey");
        final Value rightCstKey = ((AbstractTalsatraMap) rightConfigurationDescriptorDictionary.getValue()).get("connectedSystemTemplateKey");
        List<ImmutableDictionary> contents;
        if (areCstKeysEqual(leftCstKey, rightCstKey)) {
            contents = configurationDescriptorConfigurationMapper.map(leftConfigurationDescriptorDictionary, rightConfigurationDescriptorDictionary, mapperContext);
        } else {
            contents = getDifferentAuthenticationMap();
        }
        addImportCustomizableWarningBannerField(contents);
        addConnectedSystemTemplateKeyField(contents, locale);
        return contents;
    }

    /**
     * Two missing or empty keys count as different, so a descriptor pair without keys gets the
     * authentication warning banner rather than a field-by-field diff.
     */
    private boolean areCstKeysEqual(Value leftCstKey, Value rightCstKey) {
        return !IsNullOrEmpty.isNullOrEmpty(leftCstKey) && !IsNullOrEmpty.isNullOrEmpty(rightCstKey) && leftCstKey.equals(rightCstKey);
    }

    private void addImportCustomizableWarningBannerField(List<ImmutableDictionary> contents) {
        Map<String, Value> importCustomizableWarningBannerConfig = new HashMap<>();
        importCustomizableWarningBannerConfig.put("handler", DODFrameworkConstants.DOD_CONNECTEDSYSTEM_IMPORT_CUSTOMIZABLE_WARNING_BANNER);
        importCustomizableWarningBannerConfig.put("showWhenFn", DODFrameworkConstants.DOD_UTIL_REMOTE_SHOWWHEN_FN);
        // Inserted at index 0 before the template key entry, which is later also inserted at index
        // 0 and so pushes this entry to index 1.
        contents.add(0, ImmutableDictionary.of(importCustomizableWarningBannerConfig));
    }

    private void addConnectedSystemTemplateKeyField(List<ImmutableDictionary> contents, Locale locale){
        Map<String, Value> connectedSystemTemplateKeyConfig = new HashMap<>();
        connectedSystemTemplateKeyConfig.put("field", Type.LIST_OF_STRING.valueOf(CONNECTED_SYSTEM_TEMPLATE_KEY_PATH));
        connectedSystemTemplateKeyConfig.put("handler", DODFrameworkConstants.DOD_SIMPLE_TEXT_HANDLER);
        connectedSystemTemplateKeyConfig.put("valueConversionFn", DODFrameworkConstants.DOD_CONNECTEDSYSTEM_CONNECTED_SYSTEM_TEMPLATE_KEY_CONVERTER_FN);
        connectedSystemTemplateKeyConfig.put("showWhenFn", DODFrameworkConstants.DOD_CONNECTEDSYSTEM_CONNECTED_SYSTEM_TEMPLATE_KEY_SHOWWHEN_FN);
        // The label is resolved for the caller's locale, while the field is stored as a
        // list-of-strings path rather than a single key.
        connectedSystemTemplateKeyConfig.put("labelLiteral", Type.STRING.valueOf(Resources.getConnectedSystemTemplateKeyLabel(locale)));
        contents.add(0, ImmutableDictionary.of(connectedSystemTemplateKeyConfig));
    }

    private List<ImmutableDictionary> getDifferentAuthenticationMap() {
        Map<String, Value> innerConfigurationMap = new HashMap<>();
        innerConfigurationMap.put("handler", DODFrameworkConstants.DOD_CSP_AUTHENTICATIONWARNINGBANNER);

        ImmutableDictionary warningBannerMap = ImmutableDictionary.of(innerConfigurationMap);
        // Wrapped in an ArrayList because map later inserts at index 0, which the fixed-size list
        // from Arrays.asList would reject with UnsupportedOperationException.
        return new ArrayList<>(Arrays.asList(warningBannerMap));
    }
}
