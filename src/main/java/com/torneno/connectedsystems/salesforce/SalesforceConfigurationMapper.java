/*
 * Turns a stored connected-system record into a SalesforceConfiguration. The record's
 * configuration descriptor is converted through Convert from stored form to the Java configuration
 * form. Six string properties are then read from its root state by fixed keys and copied onto the
 * builder, and the instance URL is parsed into a URL on the way.
 */
package com.torneno.connectedsystems.salesforce;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.net.MalformedURLException;
import java.net.URL;

public class SalesforceConfigurationMapper {

    public static final String INSTANCE_URL = "instanceURL";
    public static final String CLIENT_ID = "clientId";
    public static final String CLIENT_SECRET = "clientSecret";
    public static final String INSTANCE_USERNAME = "instanceUsername";
    public static final String INSTANCE_PASSWORD = "instancePassword";
    public static final String SECURITY_TOKEN = "securityToken";

    private final Convert convert;

    public SalesforceConfigurationMapper(Convert convert) {
        this.convert = convert;
    }

    /**
     * The instance URL is read and parsed first in the builder chain, so a malformed URL fails
     * with TalsatraRuntimeException before any of the credential properties are read.
     */
    public SalesforceConfiguration map(ConnectedSystemData connectedSystemData) {
        ConfigurationDescriptor configurationDescriptor = generateConfigurationDescriptor(connectedSystemData);
        PropertyState rootState = configurationDescriptor.getRootState();
        return SalesforceConfiguration.builder()
                .setInstanceUrl(getUrl(getProperty(rootState, INSTANCE_URL)))
                .setClientId(getProperty(rootState, CLIENT_ID))
                .setClientSecret(getProperty(rootState, CLIENT_SECRET))
                .setUsername(getProperty(rootState, INSTANCE_USERNAME))
                .setPassword(getProperty(rootState, INSTANCE_PASSWORD))
                .setSecurityToken(getProperty(rootState, SECURITY_TOKEN))
                .build();
    }

    /**
     * A malformed URL becomes an TalsatraRuntimeException carrying only the error code. Neither the
     * original exception nor the bad value is attached.
     */
    private URL getUrl(String instanceUrl) {
        try {
            return new URL(instanceUrl);
        } catch (MalformedURLException e) {
            throw new TalsatraRuntimeException(ErrorCode.CONNECTED_SYSTEM_GENERIC_MALFORMED_URL);
        }
    }

    /**
     * Reads one top-level property by its key; because of the cast, a stored value that is not a
     * String fails with ClassCastException.
     */
    private String getProperty(PropertyState rootState, String key) {
        return (String) rootState.getValueAtPath(new PropertyPath(key));
    }

    private ConfigurationDescriptor generateConfigurationDescriptor(ConnectedSystemData connectedSystemData) {
        // A null record yields null here and the converter is not called.
        return connectedSystemData == null ? null :
                this.convert.fromStoredForm().toJavaConfigurationForm().convertConfigurationDescriptor(connectedSystemData.getConfigurationDescriptor());
    }

}
