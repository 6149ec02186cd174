/*
 * Holds the text for language detection, read from the integration configuration under
 * DetectIntegration.INPUT_KEY; equality and hash depend on that text alone.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

import java.util.Objects;

public final class DetectConfiguration {

    private String input;

    public static DetectConfiguration from(SimpleConfiguration config) {
        return new DetectConfiguration()
                .setInput(config.getValue(DetectIntegration.INPUT_KEY));
    }

    /**
     * Exposed as getText because DetectRequestExecutor passes this value to the service's detect
     * call.
     */
    public String getText() {
        return input;
    }

    /**
     * Returns this so from can chain it onto the new instance.
     */
    public DetectConfiguration setInput(String input) {
        this.input = input;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DetectConfiguration that = (DetectConfiguration) o;
        return Objects.equals(input, that.input);
    }

    @Override
    public int hashCode() {
        return Objects.hash(input);
    }
}
