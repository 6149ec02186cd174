/*
 * Fills in featureVersion as the integer 1 and automaticallyConvert as false in the config
 * parameters of HTTP-based outbound integrations when either key is absent, leaving values already
 * present unchanged.
 */
package com.torneno.connectedsystems.http.migration;

import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.core.Constants;
import com.torneno.migration.Migration;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.util.Map;

/**
 * Sets featureVersion to 1 and automaticallyConvert to false when they are missing.
 */
public class SetNewVersionAndConversionBoolean implements Migration {
	public static final String MIGRATION_NAME = "SetNewVersionAndConversionBoolean";
	private static final TypedValue FEATURE_VERSION_TV = new TypedValue(TalsatraTypeLong.STRING, "featureVersion");
	private static final TypedValue AUTOMATICALLY_CONVERT_TV = new TypedValue(TalsatraTypeLong.STRING,
			"automaticallyConvert");

	public void migrate(Content content) {
		if (content instanceof OutboundIntegration) {
			OutboundIntegration oi = (OutboundIntegration) content;
			// Only make changes for HTTP-based integrations
			if (OutboundIntegrationDefinitionModule.isIntegrationTypeHttpBased(oi.getIntegrationType())) {
				// Tracks whether either key was added, so the parameters are written back only
				// when something changed.
				boolean modified = false;
				Map<TypedValue, TypedValue> configParameters = (Map<TypedValue, TypedValue>) oi.getConfigParameters()
						.getValue();
				TypedValue featureValue = configParameters.get(FEATURE_VERSION_TV);
				TypedValue convertValue = configParameters.get(AUTOMATICALLY_CONVERT_TV);
				// For example, a map that holds only featureVersion 2 gains just
				// automaticallyConvert false, and featureVersion stays 2.
				if (featureValue == null) {
					modified = true;
					configParameters.put(FEATURE_VERSION_TV, new TypedValue(TalsatraTypeLong.INTEGER, 1));
				}
				if (convertValue == null) {
					modified = true;
					configParameters.put(AUTOMATICALLY_CONVERT_TV, new TypedValue(TalsatraTypeLong.BOOLEAN, Constants.BOOLEAN_FALSE));
				}
				if (modified) {
					// The map was changed in place; wrapping it in a new dictionary value stores
					// it on the integration.
					oi.setConfigParameters(new TypedValue(TalsatraTypeLong.DICTIONARY, configParameters));
				}
			}
		} else {
			// Rejects any content that is not an outbound integration.
			throw new IllegalArgumentException("Object must be an integration");
		}
	}

	public String getName() {
		return MIGRATION_NAME;
	}
}
