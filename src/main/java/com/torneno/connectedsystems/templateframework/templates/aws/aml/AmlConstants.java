/*
 * Holds string keys and fixed values for the Amazon Machine Learning template, grouped into nested
 * holder classes. The groups are prediction result keys, help tooltip keys, request property keys,
 * placeholder keys, error codes, a proxy status code and the realtime endpoint format. The outer
 * class and each holder except Placeholders declare a private constructor, so those cannot be
 * instantiated from outside.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AmlConstants {
    private AmlConstants() {}

    /**
     * Key names for the four parts of a prediction result: label, scores, value and details.
     */
    public static final String AML_RESULT_KEY_PREDICT_LABEL = "predictedLabel";
    public static final String AML_RESULT_KEY_PREDICT_SCORES = "predictedScores";
    public static final String AML_RESULT_KEY_PREDICT_VALUES = "predictedValue";
    public static final String AML_RESULT_KEY_PREDICT_DETAILS = "details";

    public static final class HelpTooltips {
        private HelpTooltips() {}
        public static final String AML_RECORD_HELP_TOOLTIP = "recordHelpTooltip";
        public static final String AML_MODEL_HELP_TOOLTIP = "modelHelpTooltip";
    }

    public static final class RequestKeys {
        private RequestKeys() {}
        /**
         * Property key strings for the connection settings (keys and region) and for the request
         * options (record, model, operation).
         */
        public static final String AML_ACCESS_KEY = "accessKey";
        public static final String AML_RECORD = "record";
        public static final String AML_MODEL_ID = "modelId";
        public static final String AML_CONFIGURE_DYNAMIC_MODEL = "toggleConfigureDynamicModel";
        public static final String AML_DYNAMIC_MODEL_ID = "dynamicModelId";
        public static final String AML_MODEL_ENDPOINT_URL = "modelEndpointUrl";
        public static final String AML_SECRET_ACCESS_KEY = "secretAccessKey";
        public static final String AML_REGION = "region";
        public static final String AML_OPERATION = "operation";
        public static final String AML_PREDICT = "predict";
        public static final String AML_MODEL_LABEL = "amlModelLabel";

    }

    public static final class Placeholders {
        /**
         * Placeholders declares no constructor, so, unlike its sibling holders, it keeps the
         * default public one.
         */
        public static final String AML_MODEL_PLACEHOLDER = "modelPlaceholder";
        public static final String AML_REGION_PLACEHOLDER = "regionPlaceholder";
    }

    public static final class ErrorCodes {
        private ErrorCodes() {}
        public static final String AML_UNRECOGNIZED_CLIENT = "UnrecognizedClientException";
        public static final String AML_INVALID_SIGNATURE = "InvalidSignatureException";
        public static final String AML_ACCESS_DENIED = "AccessDeniedException";

        /**
         * An unmodifiable list of the three error code names above, in declaration order.
         */
        public static final List<String> AML_ERROR_CODES = Collections.unmodifiableList(Arrays.asList(
                AML_UNRECOGNIZED_CLIENT,
                AML_INVALID_SIGNATURE,
                AML_ACCESS_DENIED
        ));
    }

    public static final class StatusCodes {
        private StatusCodes() {}
        /**
         * HTTP 407 is the standard Proxy Authentication Required status.
         */
        public static final int PROXY_ERROR_STATUS_CODE = 407;
    }

    public static final class EndpointFormats {
        private EndpointFormats() {}
        public static final String AML_ENDPOINT_FORMAT = "https://realtime.machinelearning.%s.amazonaws.com";
    }
}
