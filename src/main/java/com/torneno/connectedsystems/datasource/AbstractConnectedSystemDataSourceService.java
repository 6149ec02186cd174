/*
 * Builds a DataSourceInfo from a connected system whose settings all live in the "state"
 * dictionary of its configuration descriptor. The connection URL sets both the URL and the
 * database type. An auth type of OAuth client credentials attaches an OAuth configuration with a
 * decrypted client secret. Any other auth type sets a username and a password passed through the
 * supplied Reencryptor. Subclasses provide the named data, the reencryptor and the encryption
 * service.
 */
package com.torneno.connectedsystems.datasource;

import com.torneno.connectedsystems.AuthType;
import com.torneno.connectedsystems.OAuthDataSourceUtil;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;

public abstract class AbstractConnectedSystemDataSourceService implements ConnectedSystemDataSourceService {
	public static final String CONNECTION_URL_KEY = "connectionUrl";
	public static final String PASSWORD_KEY = "password";
	public static final String USERNAME_KEY = "username";
	public static final String MAX_CONNECTIONS_KEY = "maxConnections";
	public static final String STATE_KEY = "state";
	public static final String UUID_KEY = "uuid";
	public static final String NAME_KEY = "name";
	/**
	 * Used when the state has no maxConnections value.
	 */
	public static final int DSCS_DEFAULT_MAX_CONNS = 100;
	public static final String PROPERTIES_KEY = "properties";
	private static final String AUTH_TYPE_KEY = "authType";

	protected DataSourceInfo makeDataSourceInfo(NamedConnectedSystemData namedConnectedSystemData, Reencryptor reencryptor,
												InternalEncryptionService internalEncryptionService) {
		ConnectedSystemData connectedSystemData = namedConnectedSystemData.getConnectedSystemData();

		DataSourceInfo dsInfo = new DataSourceInfo();
		dsInfo.setName(namedConnectedSystemData.getName());

		String url = getStringProperty(connectedSystemData, CONNECTION_URL_KEY);
		dsInfo.setType(DatabaseType.getDatabaseTypeFromJdbcUrl(url));
		dsInfo.setConnectionUrl(url);

		// A missing or different auth type falls through to the username/password branch.
		if (AuthType.OAUTH_CLIENT_CREDENTIALS.toString().equals(getStringProperty(connectedSystemData, AUTH_TYPE_KEY))) {
			addOAuthConfigurationToDataSourceInfo(connectedSystemData, dsInfo, internalEncryptionService);
		} else {
			dsInfo.setUsername(getStringProperty(connectedSystemData, USERNAME_KEY));
			dsInfo.setPassword(reencryptor.reencrypt(getStringProperty(connectedSystemData, PASSWORD_KEY)));
		}

		// A null value means maxConnections is unset, so the default of 100 is applied.
		Integer maxConns = (Integer) getProperty(connectedSystemData, MAX_CONNECTIONS_KEY);
		if (maxConns != null) {
			dsInfo.setMaxConnections(maxConns);
		} else {
			dsInfo.setMaxConnections(DSCS_DEFAULT_MAX_CONNS);
		}

		dsInfo.setProperties(getStringProperty(connectedSystemData, PROPERTIES_KEY));

		return dsInfo;
	}

	private void addOAuthConfigurationToDataSourceInfo(ConnectedSystemData connectedSystemData,
													   DataSourceInfo dsInfo,
													   InternalEncryptionService internalEncryptionService) {
		Map<String, String> additionalParams = OAuthDataSourceUtil.convertAdditionalParamsStringToMap(
				getStringProperty(connectedSystemData, "tokenRequestAdditionalParameters"));

		// includeScope is read through Dictionary.getValue as a Boolean, unlike the other
		// settings, which go through getProperty.
		boolean includeScope =
				((Dictionary) (
						(Dictionary) connectedSystemData.getConfigurationDescriptor().getValue()
				).getDevariantObject(STATE_KEY)).getValue("includeScope").booleanValue();


		// Unlike the password branch, the client secret is decrypted here, and the OAuth
		// configuration receives the decrypted text.
		String decryptedClientSecret = decrypt(internalEncryptionService, getStringProperty(connectedSystemData, "clientSecret"));
		OAuthConfiguration oAuthConfiguration = new OAuthConfiguration()
				.setCsUuid(connectedSystemData.getUuid())
				.setCsName(connectedSystemData.getDisplayName())
				.setDataSourceAccessTokenProperty(getStringProperty(connectedSystemData, "dsOAuthTokenProperty"))
				.setAdditionalParams(additionalParams)
				.setClientId(getStringProperty(connectedSystemData, "clientId"))
				.setClientSecret(decryptedClientSecret)
				.setIncludeScope(includeScope)
				.setScope(getStringProperty(connectedSystemData, "scope"))
				.setTokenRequestUrl(getStringProperty(connectedSystemData, "tokenUrl"));

		dsInfo.setOAuthConfiguration(oAuthConfiguration);
	}

	/**
	 * Wraps the stored string as an encrypted-text typed value, which is the form the encryption
	 * service's decrypt takes.
	 */
	public String decrypt(InternalEncryptionService internalEncryptionService, String encryptedText){
		TypedValue tv = new TypedValue(Type.ENCRYPTED_TEXT.getTypeId(), encryptedText);
		return internalEncryptionService.decrypt(tv);
	}

	private static String getStringProperty(ConnectedSystemData connectedSystemData, String property) {
		return (String) getProperty(connectedSystemData, property);
	}

	/**
	 * Every setting is read by the same path: descriptor value, then its state dictionary, then
	 * the named entry's unwrapped value. Callers cast the result to the type they expect.
	 */
	private static Object getProperty(ConnectedSystemData connectedSystemData, String property) {
		return (
				(Dictionary) (
						(Dictionary) connectedSystemData.getConfigurationDescriptor().getValue()
				).getDevariantObject(STATE_KEY)
		).getValue(property).getValue();
	}

	/**
	 * Pairs the name that becomes the DataSourceInfo name with the connected system data it is
	 * built from.
	 */
	protected static class NamedConnectedSystemData {
		private final String name;
		private final ConnectedSystemData connectedSystemData;

		public NamedConnectedSystemData(String name, ConnectedSystemData connectedSystemData) {
			this.name = name;
			this.connectedSystemData = connectedSystemData;
		}

		public String getName() {
			return name;
		}

		public ConnectedSystemData getConnectedSystemData() {
			return connectedSystemData;
		}
	}

}
