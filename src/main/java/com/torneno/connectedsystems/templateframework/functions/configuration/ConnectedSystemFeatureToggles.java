/*
 * Declares boolean switches for connected-system framework features, each with a default body so
 * that an implementer overrides only the toggles it backs with real configuration. Every default
 * returns false except the data-source plugin check and the JDBC UUID field migration, which
 * default to true, and getBoolean just hands back the fallback the caller passed in.
 */
package com.torneno.connectedsystems.templateframework.functions.configuration;

public interface ConnectedSystemFeatureToggles {
	default boolean isSkipStoredFormTransformationEnabled() {
		return false;
	}

	default boolean isMultiAuthEnabled() {
		return false;
	}

	default boolean isOpenApiEnabled() {
		return false;
	}

	default boolean isCstfTestEnabled() {
		return false;
	}

	default boolean isAmlEnabled() {
		return false;
	}

	/**
	 * The template id is ignored by this default, so it answers false for every id.
	 */
	default boolean isCstSdkPluginTemplateIdEnabled(String pluginTemplateId) {
		return false;
	}

	default boolean isLuisEnabled() {
		return false;
	}

	default boolean isGoogleNLEnabled() {
		return false;
	}

	default boolean isClientApiEndpointEnabled() {
		return false;
	}

	default boolean isPluginTemplateRegistrationEnabled() {
		return false;
	}

	default boolean isRecordReadYourOwnWritesEnabled() {
		return false;
	}

	default boolean isDataSourceConnectedSystemCreationEnabled() {
		return false;
	}

	default boolean isDataSourceConnectedSystemPluginCheckEnabled() {
		return true;
	}

	default boolean isTraceParentEnabled() {
		return false;
	}

	default boolean isJdbcConnectedSystemUuidFieldMigrationEnabled() {
		return true;
	}

	default boolean isEPExEnabled() {
		return false;
	}

	/**
	 * @param key Feature toggle name
	 * @param defaultValue Enabled state of feature toggle if it cannot be found
	 */
	default boolean getBoolean(String key, boolean defaultValue) {
		// With no backing store, the caller's fallback is the answer: getBoolean("x", true) yields
		// true and getBoolean("x", false) yields false.
		return defaultValue;
	}
}
