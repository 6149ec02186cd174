/*
 * Collects the string keys, display names and region list shared by the LUIS template classes, so
 * request diagnostics, error messages and localization all use the same names. LUIS_REGION pairs
 * each display label with a location code and a flag, and turns itself into a Choice for a
 * configuration dropdown. RequestKeys holds configuration field keys (the LUIS_CONFIG_ ones) next
 * to request value names, and AdditionalParameters holds region field keys.
 */
package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.torneno.connectedsystems.DomainSpecificLanguage;

import java.util.Arrays;
import java.util.stream.Stream;

public final class LuisConstants {

    /**
     * Resource bundle base name that LuisLocalizer hands to TemplateLocalizer; it is
     * package-private, so only this package can read it.
     */
    static final String BUNDLE_KEY = "system.azure.ml.luis.resources";
    public static final String DISPLAY_NAME_LONG = "Microsoft Azure LUIS";
    /**
     * Shorter name passed to the superclass constructors of both error factories in this package.
     */
    public static final String API_DISPLAY_NAME_FOR_ERRORS = "Azure LUIS";
    /**
     * LuisDiagnosticLocalizer relabels only the response entry under this key; every other
     * response key passes through unchanged.
     */
    public static final String RAW_RESPONSE = "rawResponse";
    public static final String SPELL_CHECK_MISSING = "spellCheckMissing";
    public static final String LUIS_ROOT_TYPE_DESCRIPTOR_KEY = "LuisSharedProperties";

    /**
     * Each constant holds a display label, a lowercase location code and a programmatic-endpoint
     * flag, which is true only for West US, West Europe and Australia East.
     */
    public enum LUIS_REGION {
        WEST_US("West US", "westus", true),
        WEST_US_2("West US 2", "westus2", false),
        EAST_US("East US", "eastus", false),
        EAST_US_2("East US 2", "eastus2", false),
        WEST_CENTRAL_US("West Central US", "westcentralus", false),
        SOUTH_CENTRAL_US("South Central US", "southcentralus", false),
        WEST_EUROPE("West Europe", "westeurope", true),
        NORTH_EUROPE("North Europe", "northeurope", false),
        SOUTHEAST_ASIA("Southeast Asia", "southeastasia", false),
        EAST_ASIA("East Asia", "eastasia", false),
        AUSTRALIA_EAST("Australia East", "australiaeast", true),
        BRAZIL_SOUTH("Brazil South", "brazilsouth", false);

        private String name;
        private String region;

        private Boolean isProgrammaticEndpoint;

        LUIS_REGION(String name, String location, Boolean isProgrammaticEndpoint) {
            this.name = name;
            this.region = location;
            this.isProgrammaticEndpoint = isProgrammaticEndpoint;
        }

        public String getName() {
            return this.name;
        }

        public String getRegion() {
            return this.region;
        }

        public Boolean isProgrammaticEndpoint() {
            return isProgrammaticEndpoint;
        }

        /**
         * The shown label is the display name and the stored value is the location code, e.g.
         * EAST_US gives "East US" with value "eastus".
         */
        public Choice toChoice() {
            return DomainSpecificLanguage
                    .choice()
                    .name(this.name)
                    .value(this.region)
                    .build();
        }

        /**
         * Streams the constants in declaration order.
         */
        public static Stream<LUIS_REGION> valueStream() {
            return Arrays.stream(values());
        }
    }

    private LuisConstants() {}

    public static final class RequestKeys {

        public static final String LUIS_CONFIG_SUBSCRIPTION_KEY = "subscriptionKey";
        public static final String LUIS_CONFIG_BING_SPELL_CHECK_SUBSCRIPTION_KEY = "bingSpellCheckSubscriptionKey";
        public static final String LUIS_CONFIG_STARTER_KEY = "starterKey";

        public static final String LUIS_SUBSCRIPTION_KEY = "Ocp-Apim-Subscription-Key";
        public static final String LUIS_BING_SPELL_CHECK_SUBSCRIPTION_KEY = "bing-spell-check-subscription-key";
        /**
         * Only LUIS_SUBSCRIPTION_KEY is in LuisDiagnosticLocalizer's tab order, so a starter-key
         * entry is dropped from localized request diagnostics, as are the application id and page
         * size.
         */
        public static final String LUIS_STARTER_KEY = "subscription-key";
        public static final String LUIS_USE_STAGING = "staging";
        public static final String LUIS_PAGE_SIZE_KEY = "take";
        public static final String LUIS_FINAL_URL = "luisUrl";
        public static final String LUIS_SUBSCRIPTION_KEY_REGION = "subRegion";
        public static final String LUIS_APP_ID = "appId";
        public static final String LUIS_APPLICATION_ID = "luisApplicationId";
        public static final String LUIS_USE_SPELL_CHECK = "spellCheck";
        public static final String LUIS_RETURN_ALL_INTENTS = "verbose";
        public static final String LUIS_LOG_QUERY = "log";
        public static final String LUIS_TIMEZONE_OFFSET = "timezoneOffset";
        public static final String LUIS_QUERY = "q";

        private RequestKeys() {}

    }

    public static final class AdditionalParameters {

        public static final String LUIS_CONFIG_SUBSCRIPTION_KEY_REGION = "subscriptionKeyRegion";
        public static final String LUIS_CONFIG_STARTER_KEY_REGION = "starterKeyRegion";
        public static final String LUIS_SUBSCRIPTION_KEY_REGION = "subscriptionKeyLocation";
        public static final String LUIS_STARTER_KEY_REGION = "programmaticKeyLocation";
    }
}
