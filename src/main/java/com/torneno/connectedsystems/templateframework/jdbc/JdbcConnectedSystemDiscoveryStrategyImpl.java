/*
 * Turns a JDBC driver key into a connected system with one connected system template and two SQL
 * integration templates, one for reads and one for writes, and pushes the result to registered
 * listeners without keeping it. Registration builds every descriptor from the driver key and
 * derives all template ids from that same key. It then hands one descriptor to each UpdateCallback
 * through acceptEnabled. Unregistration rebuilds the same id and sends it through acceptDisabled.
 * Listeners must be added through addListener before a driver is registered, because nothing is
 * stored here and getTemplatesForRegistration always returns an empty list.
 */
package com.torneno.connectedsystems.templateframework.jdbc;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateDescriptorNotFoundException;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;
import com.torneno.connectedsystems.templateframework.templates.jdbc.JdbcConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.jdbc.JdbcLocalizer;
import com.torneno.connectedsystems.templateframework.templates.jdbc.JdbcUtils;
import com.torneno.connectedsystems.templateframework.templates.jdbc.SqlIntegrationReadTemplate;
import com.torneno.connectedsystems.templateframework.templates.jdbc.SqlIntegrationWriteTemplate;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of DiscoveryStrategy for JdbcConnectedSystem instances
 */
public class JdbcConnectedSystemDiscoveryStrategyImpl implements JdbcConnectedSystemDiscoveryStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(JdbcConnectedSystemDiscoveryStrategyImpl.class);
    /**
     * Listeners told about every enable and disable. The copy-on-write list lets addListener run
     * while a notification loop is iterating; that loop sees the list as it was when the iteration
     * began.
     */
    private final List<UpdateCallback> updateCallbacks = new CopyOnWriteArrayList<>();

    @Override
    public void registerJdbcConnectedSystemForDriver(String driverKey, CstLogoInfo logoInfo) {
        // The same id is recomputed from the driver key on unregistration, so the key passed there
        // must be identical for the disable to reach this template.
        TemplateId csTemplateId = getConnectedSystemTemplateId(driverKey);
        // Built once and used twice: the connected system template gets it chained through
        // csInfoToCsTemplateInfo, and the connected system descriptor gets it unchanged, so both
        // show the same localized name and description.
        Function<Locale, ConnectedSystemInfo> connectedSystemInfoFunction = getConnectedSystemInfoFunction(driverKey, logoInfo);

        // Key and plugin key are both the raw driver key. The factory lambda captures that key, so
        // every JdbcConnectedSystemTemplate it creates is bound to this driver.
        ConnectedSystemTemplateDescriptor connectedSystemTemplateDescriptor = ConnectedSystemTemplateDescriptor.builder()
            .getInfoFunction(connectedSystemInfoFunction.andThen(JdbcConnectedSystemDiscoveryStrategyImpl::csInfoToCsTemplateInfo))
            .connectedSystemTemplateFactory(() -> new JdbcConnectedSystemTemplate(driverKey))
            .connectedSystemTemplateClassFactory(() -> JdbcConnectedSystemTemplate.class)
            .authMode(ConnectedSystemTemplateDescriptor.AuthMode.TESTABLE)
            .isInternal(false)
            .isLegacy(false)
            .key(driverKey)
            .pluginKey(driverKey)
            .build();

        // Both integration templates point back at csTemplateId and get ids that extend it by one
        // segment, so the read and write ids for one driver differ only in that last segment.
        IntegrationTemplateDescriptor readIntegrationTemplateDescriptor = IntegrationTemplateDescriptor.builder()
            .getInfoFunction(getIntegrationInfoFunction(driverKey, false))
            .integrationTemplateFactory(SqlIntegrationReadTemplate::new)
            .integrationTemplateClassFactory(() -> SqlIntegrationReadTemplate.class)
            .connectedSystemTemplateId(csTemplateId)
            .templateId(getSqlIntegrationTemplateId(csTemplateId, false))
            .isWrite(false)
            .supportsRYOW(false)
            .build();

        IntegrationTemplateDescriptor writeIntegrationTemplateDescriptor = IntegrationTemplateDescriptor.builder()
            .getInfoFunction(getIntegrationInfoFunction(driverKey, true))
            .integrationTemplateFactory(SqlIntegrationWriteTemplate::new)
            .integrationTemplateClassFactory(() -> SqlIntegrationWriteTemplate.class)
            .connectedSystemTemplateId(csTemplateId)
            .templateId(getSqlIntegrationTemplateId(csTemplateId, true))
            .isWrite(true)
            .supportsRYOW(false)
            .build();

        // The template factory delegates to the template descriptor's createInstance, so both
        // descriptors create instances the same way. The integration descriptors are passed in the
        // order write, then read.
        ConnectedSystemDescriptor connectedSystemDescriptor = ConnectedSystemDescriptor.builder()
            .templateId(csTemplateId)
            .connectedSystemTemplateDescriptors(connectedSystemTemplateDescriptor)
            .connectedSystemTemplateFactory(connectedSystemTemplateDescriptor::createInstance)
            .connectedSystemTemplateClassFactory(() -> JdbcConnectedSystemTemplate.class)
            .integrationTemplateDescriptors(writeIntegrationTemplateDescriptor, readIntegrationTemplateDescriptor)
            .getInfoFunction(connectedSystemInfoFunction)
            .validateOnImport(true)
            .pluginKey(driverKey)
            .build();

        // Each listener receives a one-element list. A listener added after this call never learns
        // of this driver, because the descriptor is not kept anywhere in this class.
        updateCallbacks.forEach(callback -> callback.acceptEnabled(this, Collections.singletonList(connectedSystemDescriptor)));

        LOG.debug("Connected system for driver key [{}] has been enabled", driverKey);
    }

    @Override
    public void unregisterJdbcConnectedSystemForDriver(String driverKey) {
        String templateIdStr = getConnectedSystemTemplateId(driverKey).getStringId();

        try {
            // If a callback throws TemplateDescriptorNotFoundException, forEach stops there and
            // later listeners are not told. The exception is logged at debug level rather than
            // reaching the caller; any other runtime exception propagates.
            updateCallbacks.forEach(callback -> callback.acceptDisabled(this, Collections.singletonList(templateIdStr)));

            LOG.debug("Connected system for driver key [{}] has been disabled", driverKey);
        } catch (TemplateDescriptorNotFoundException e) {
            LOG.debug("Connected system for driver key [{}] not found", driverKey, e);
        }
    }

    @Override
    public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
        // Always empty: descriptors reach listeners only through the callbacks fired by
        // registerJdbcConnectedSystemForDriver.
        return Collections.emptyList();
    }

    @Override
    public void addListener(UpdateCallback updateListener) {
        updateCallbacks.add(updateListener);
    }

    /**
     * The user-friendly key is computed once, here. Each call of the returned function creates a
     * JdbcLocalizer for the requested locale, so one function serves any number of locales, and
     * the logo info is passed through as given.
     */
    private Function<Locale, ConnectedSystemInfo> getConnectedSystemInfoFunction(String driverKey, CstLogoInfo logoInfo) {
        String userFriendlyDriverKey = JdbcUtils.getUserFriendlyDriverKey(driverKey);
        return (locale) -> {
            JdbcLocalizer localizer = new JdbcLocalizer(locale);
            return ConnectedSystemInfo.builder()
                .localizedName(localizer.getConnectedSystemName(userFriendlyDriverKey))
                .localizedDescription(localizer.getConnectedSystemDescription(userFriendlyDriverKey))
                .cstLogoInfo(logoInfo)
                .build();
        };
    }

    /**
     * Follows the same pattern as the connected system info, with isWrite choosing the read or
     * write wording for the name and description.
     */
    private Function<Locale, IntegrationTemplateInfo> getIntegrationInfoFunction(String driverKey, boolean isWrite) {
        String userFriendlyDriverKey = JdbcUtils.getUserFriendlyDriverKey(driverKey);
        return (locale) -> {
            JdbcLocalizer localizer = new JdbcLocalizer(locale);
            return IntegrationTemplateInfo.builder()
                .localizedName(localizer.getIntegrationName(userFriendlyDriverKey, isWrite))
                .localizedDescription(localizer.getIntegrationDescription(userFriendlyDriverKey, isWrite))
                .build();
        };
    }

    // TemplateId builder methods:

    public static TemplateId getConnectedSystemTemplateId(String driverKey) {
        // The segments are, in order, the raw segment system, the escaped segment jdbc and the
        // escaped driver key. Only the driver key varies, so equal keys give equal ids.
        return TemplateId.builder()
            .withRawSegment("system")
            .withEscapedSegment("jdbc")
            .withEscapedSegment(driverKey)
            .build();
    }

    /**
     * Copies the connected system id and appends one escaped segment. For example, isWrite true
     * appends SqlIntegrationWriteTemplate after system, jdbc and the driver key, which gives four
     * segments.
     */
    private TemplateId getSqlIntegrationTemplateId(TemplateId csTemplateId, boolean isWrite) {
        return csTemplateId.toBuilder()
            .withEscapedSegment(isWrite ? "SqlIntegrationWriteTemplate" : "SqlIntegrationReadTemplate")
            .build();
    }

    // Type conversion helper methods:

    private static ConnectedSystemTemplateInfo csInfoToCsTemplateInfo(ConnectedSystemInfo csInfo) {
        // Only the name and description are kept. The logo info in the ConnectedSystemInfo is
        // dropped, so template info built here carries no logo.
        return ConnectedSystemTemplateInfo.builder()
            .localizedName(csInfo.getLocalizedName())
            .localizedDescription(csInfo.getLocalizedDescription())
            .build();
    }

}
