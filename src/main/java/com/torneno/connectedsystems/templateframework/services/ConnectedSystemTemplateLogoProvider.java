/*
 * Resolves the dialog-box logo URI for a connected system template id by parsing it into a
 * TemplateId and passing that to ConnectedSystemTemplateUriBuilder.
 */
package com.torneno.connectedsystems.templateframework.services;

import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemTemplateUriBuilder;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

public class ConnectedSystemTemplateLogoProvider {

    public String get(String connectedSystemTemplateId) {
        // A null or empty id falls back to "system.http", the plain HTTP template's id.
        TemplateId templateId = TemplateId.parse(connectedSystemTemplateId != null && !connectedSystemTemplateId.isEmpty() ? connectedSystemTemplateId : "system.http");
        return new ConnectedSystemTemplateUriBuilder().getDialogBoxLogoUri(templateId);
    }

}
