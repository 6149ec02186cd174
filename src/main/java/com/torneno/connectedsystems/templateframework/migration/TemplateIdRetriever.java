/*
 * Maps a connected system to a template name string for the template key migration.
 */
package com.torneno.connectedsystems.templateframework.migration;

import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.function.Function;

public interface TemplateIdRetriever extends Function<ConnectedSystemData, String> {

}
