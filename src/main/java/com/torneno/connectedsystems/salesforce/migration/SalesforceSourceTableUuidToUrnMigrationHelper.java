/*
 * Turns a replicated record type's legacy source identifier of the form
 * [salesforce].[<uuid>].[<entity>] into a source table URN string. The definition-level method
 * runs a chain of guards, logs why and returns (false, null) as soon as one fails. Only an enabled
 * replica whose source is a connected system reaches the string overload, which parses the
 * identifier and asks the URN generator for the new value. The left side of each returned pair
 * says whether a migration applies, and the right side holds the URN or null.
 */
package com.torneno.connectedsystems.salesforce.migration;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

public class SalesforceSourceTableUuidToUrnMigrationHelper {
    /**
     * Must match the whole identifier, ignoring case. The uuid group accepts word characters and
     * hyphens, the entity group only word characters, so "[Salesforce].[ab-12].[Account]" yields
     * uuid "ab-12" and entity "Account".
     */
    private static final Pattern SALESFORCE_UUID_PATTERN = Pattern.compile("\\[salesforce]\\.\\[(?<uuid>[-\\w]+)]\\.\\[(?<entity>[\\w]+)]", Pattern.CASE_INSENSITIVE);
    /**
     * Not final, so setLogger can replace it.
     */
    private Logger log = Logger.getLogger(SalesforceSourceTableUuidToUrnMigrationHelper.class);
    private SourceTableUrnGenerator sourceTableUrnGenerator;

    public SalesforceSourceTableUuidToUrnMigrationHelper(SourceTableUrnGenerator sourceTableUrnGenerator) {
        this.sourceTableUrnGenerator = sourceTableUrnGenerator;
    }

    public ImmutablePair<Boolean, String> getSourceTableUrn(
        SupportsReadOnlyReplicatedRecordType definition) {
        if (definition == null) {
            log.warn("Ignoring migration since record type definition was null.");
            return ImmutablePair.of(false, null);
        }

        String recordTypeUuid = definition.getUuid();
        if (!definition.getIsReplicaEnabled()) {
            log.trace("Ignoring migration for " + recordTypeUuid + " record since its not a synced record.");
            return ImmutablePair.of(false, null);
        }

        ReadOnlyRecordSource cfg = definition.getSourceConfiguration();
        if (cfg == null) {
            log.trace("Ignoring migration for " + recordTypeUuid + " record since source cfg was null.");
            return ImmutablePair.of(false, null);
        }

        RecordSourceType sourceType = cfg.getSourceType();
        if (sourceType == null) {
            log.trace("Ignoring migration for " + recordTypeUuid + " record since source type was null.");
            return ImmutablePair.of(false, null);
        }

        if (sourceType != RecordSourceType.CONNECTED_SYSTEM) {
            log.trace("Ignoring migration for " + recordTypeUuid + " record since source type was not a " +
                "connected system, source type: " + sourceType);
            return ImmutablePair.of(false, null);
        }

        String sourceTableUuid = cfg.getSourceUuid();
        ImmutablePair<Boolean, String> result = getSourceTableUrn(sourceTableUuid);
        // Only a non-matching identifier is logged here; the pair is returned as it came back
        // either way.
        if (!result.getLeft()) {
            log.debug(recordTypeUuid + " record backed by a connected system did not match old source table uuid format for migration, table uuid: " + sourceTableUuid);
        }

        return result;
    }

    /**
     * A null sourceUuid makes Pattern.matcher throw a NullPointerException instead of returning
     * (false, null).
     */
    ImmutablePair<Boolean, String> getSourceTableUrn(String sourceUuid) {
        Matcher matcher = SALESFORCE_UUID_PATTERN.matcher(sourceUuid);

        if (!matcher.matches()) {
            return ImmutablePair.of(false, null);
        }

        String readSourceUuid = matcher.group("uuid");
        String readEntity = matcher.group("entity");

        return ImmutablePair.of(true, sourceTableUrnGenerator.generate(RecordSourceType.CONNECTED_SYSTEM, readSourceUuid, readEntity).toString());
    }

    public void setLogger(Logger logger) {
        this.log = logger;
    }


}
