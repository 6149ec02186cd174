package com.talsatra.connectedsystems.templateframework.sdk;

import java.util.List;

/**
 * A value object containing information about a failed Integration execution. Supplying detailed information for each of the
 * fields will provide end users with the right amount of information to aide in debugging any issues encountered during
 * an Integration's execution.
 */
public final class IntegrationError {
    private static final String NEW_LINE_SEPARATOR = "#NEW_LINE#";
    private final String title;
    private final String message;
    private final String detail;
    private final String guidance;

    /**
     * Copies the builder's fields when built, so later builder calls don't change this error.
     */
    private IntegrationError(IntegrationErrorBuilder integrationErrorBuilder) {
        this.title = integrationErrorBuilder.title;
        this.message = integrationErrorBuilder.message;
        this.detail = integrationErrorBuilder.detail;
        this.guidance = integrationErrorBuilder.guidance;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public String getGuidance() {
        return guidance;
    }

    public static IntegrationErrorBuilder builder(){
        return new IntegrationErrorBuilder();
    }

    /**
     * A builder for {@link IntegrationError}. Fields that are not set remain null.
     */
    public static class IntegrationErrorBuilder {
        private String title;
        private String message;
        private String detail;
        private String guidance;

        /**
         * Provides a succinct title to represent the reason an {@link IntegrationError} was created.
         * @param title of the error that occurred
         * @return this
         */
        public IntegrationErrorBuilder title(String title) {
            this.title = title;
            return this;
        }

        /**
         *
         * @param message Provides a detailed message to help the end user understand what occurred to cause the error
         * @return this
         */
        public IntegrationErrorBuilder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Additional detail of specific information which might help the user in debugging what went wrong
         * from the UI
         * @param detail
         * @return this
         */
        public IntegrationErrorBuilder detail(String detail) {
            this.detail = detail;
            return this;
        }

        /**
         * Single or list of guidance providing the end user additional ideas to help solve or
         * avoid failures in the future
         * @param guidance
         * @return this
         */
        public IntegrationErrorBuilder guidance(String... guidance) {
            // Each call replaces any earlier guidance; entries are not accumulated across calls.
            this.guidance = transformGuidanceToString(guidance);
            return this;
        }


        /**
         * Same as the varargs variant, but takes the guidance entries as a list
         * @param guidance
         * @return this
         */
        public IntegrationErrorBuilder guidance(List<String> guidance) {
            // A null list throws NullPointerException. The list is flattened into one separated
            // string, the same as the varargs form.
            this.guidance = transformGuidanceToString(guidance.toArray(new String[0]));
            return this;
        }


        private String transformGuidanceToString(String[] guidanceArray) {
            // No entries give an empty string, while never calling guidance() leaves the field
            // null. Consumers may see either value.
            if (guidanceArray.length == 0) {
                return "";
            }
            StringBuilder guidanceBuilder = new StringBuilder();
            // The separator goes only between entries, never after the last one: {"a","b","c"}
            // gives "a#NEW_LINE#b#NEW_LINE#c". A null entry is appended as the text "null".
            for (int i = 0; i < guidanceArray.length - 1; i++) {
                guidanceBuilder.append(guidanceArray[i]).append(NEW_LINE_SEPARATOR);
            }
            guidanceBuilder.append(guidanceArray[guidanceArray.length - 1]);
            return guidanceBuilder.toString();
        }


        /**
         * Build method to create a {@link IntegrationError} for consumption
         *
         * @return an {@link IntegrationError} holding the values set on this builder
         */
        public IntegrationError build() {
            return new IntegrationError(this);
        }
    }
}
