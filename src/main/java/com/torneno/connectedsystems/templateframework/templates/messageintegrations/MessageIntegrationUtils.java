/*
 * Tests whether a template id names a Kafka connected system by matching it, case-insensitively,
 * against one fixed id pattern.
 */
package com.torneno.connectedsystems.templateframework.templates.messageintegrations;

import java.util.regex.Pattern;

public final class MessageIntegrationUtils {

    private static final Pattern CONNECTED_SYSTEM_TEMPLATE_ID_PATTERN = Pattern.compile("^plugin\\.\\[(mi-)?kafka(_[a-z0-9.]+)?]\\.\\[kafka](@\\d+)?$", Pattern.CASE_INSENSITIVE);

    private MessageIntegrationUtils() {
    }

    public static boolean isKafkaConnectedSystem(String templateId) {
        return templateId != null && CONNECTED_SYSTEM_TEMPLATE_ID_PATTERN.matcher(templateId).matches();
    }

}
