// Stand-in for the platform: the host's tracing library.
package com.torneno.tracing.allow;

/**
 * The string tags a span may carry; only these are let through to the trace.
 */
public enum AllowedStringTags {
    integrationType,
    connectedSystemUuid,
    integrationUuid
}
