/*
 * Discovery strategy driven by plugin module events. On enable it parses the module, maps each
 * resulting descriptor to the multi-template form, and sends them to every registered callback. On
 * disable it recomputes the descriptors only to collect their ids for withdrawal. Both paths throw
 * when plugin template registration is toggled off, and no templates are offered by a scan, so
 * templates reach callbacks only through these events.
 */
package com.torneno.connectedsystems.templateframework.osgi;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.SingleToMultiConnectedSystemTemplateDescriptorMapper;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;

public class OsgiDiscoveryStrategyImpl implements OsgiDiscoveryStrategy {

    /**
     * CopyOnWriteArrayList lets addListener run while events are being sent; each dispatch loops
     * over a snapshot, so a listener added mid-dispatch first hears the next event.
     */
    private final List<UpdateCallback> updateCallbacks;
    private final OsgiConnectedSystemTemplateModuleMapper descriptorMapper;
    private final ConnectedSystemFeatureToggles featureToggles;
    private final SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper;
    public static final String CST_NOT_ENABLED_MESSAGE = "Connected System Templates are not supported in production";

    public OsgiDiscoveryStrategyImpl(OsgiConnectedSystemTemplateModuleMapper descriptorMapper,
                                     ConnectedSystemFeatureToggles featureToggles,
                                     SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper) {
        this.singleToMultiConnectedSystemTemplateDescriptorMapper = singleToMultiConnectedSystemTemplateDescriptorMapper;
        // Only descriptorMapper is checked for null here; the other dependencies are stored as
        // given.
        if (descriptorMapper == null) {
            throw new NullArgumentException("descriptorMapper");
        }
        this.descriptorMapper = descriptorMapper;
        this.featureToggles = featureToggles;
        this.updateCallbacks = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addListener(UpdateCallback listener) {
        updateCallbacks.add(listener);
    }

    @Override
    public void onModuleEnabled(ConnectedSystemTemplateModuleDescriptor moduleDescriptor) {
        // Throwing here makes the enable event itself fail, so the module's templates are never
        // parsed or announced.
        if (!featureToggles.isPluginTemplateRegistrationEnabled()) {
            throw new UnsupportedOperationException(CST_NOT_ENABLED_MESSAGE);
        }
        ConnectedSystemTemplateModuleParser moduleParser = new ConnectedSystemTemplateModuleParser(moduleDescriptor);
        // The list holds zero entries when the template id is toggled off and one otherwise, and
        // each entry is converted by the single-to-multi mapper before dispatch.
        List<ConnectedSystemDescriptor> enabledTemplateDescriptors = descriptorMapper.enabledTemplateDescriptorsFromModuleParser(moduleParser)
                .stream()
                .map(singleToMultiConnectedSystemTemplateDescriptorMapper::mapDescriptor)
                .collect(Collectors.toList());
        // Each callback receives this strategy as the source along with the same list.
        updateCallbacks.forEach(callback -> callback.acceptEnabled(this, enabledTemplateDescriptors));
    }

    @Override
    public void onModuleDisabled(ConnectedSystemTemplateModuleDescriptor moduleDescriptor) {
        if (!featureToggles.isPluginTemplateRegistrationEnabled()) {
            throw new UnsupportedOperationException(CST_NOT_ENABLED_MESSAGE);
        }
        ConnectedSystemTemplateModuleParser moduleParser = new ConnectedSystemTemplateModuleParser(moduleDescriptor);
        // Parsing runs again at disable time, reloading the classes; if the template id has since
        // been toggled off, the list is empty and no ids are withdrawn.
        List<String> templateDescriptorIds = descriptorMapper.enabledTemplateDescriptorsFromModuleParser(moduleParser)
                .stream()
                .map(LegacySingleConnectedSystemTemplateDescriptor::getId)
                .collect(Collectors.toList());
        // Only ids are sent on disable, taken from the descriptors before any single-to-multi
        // mapping.
        updateCallbacks.forEach(callback -> callback.acceptDisabled(this, templateDescriptorIds));
    }

    @Override
    public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
        // Returns a new empty list on each call; this strategy offers nothing for scan-time
        // registration.
        return new ArrayList<>();
    }
}
