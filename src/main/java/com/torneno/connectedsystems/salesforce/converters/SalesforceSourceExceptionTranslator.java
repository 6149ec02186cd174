/*
 * Maps any exception raised while syncing from Salesforce onto the platform's
 * RecordDataSyncException family. Exceptions already in that family pass through unchanged.
 * Otherwise the cause chain is searched for an authentication failure or a no-response exception,
 * which selects the bad-credentials or no-response wrapper. Anything else becomes a generic sync
 * exception wrapping the original.
 */
package com.torneno.connectedsystems.salesforce.converters;

import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.connectedsystems.salesforce.client.exceptions.SalesforceNoResponseException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceBadCredentialsException;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.datasync.error.SourceGenericDataSyncException;
import com.torneno.record.datasync.error.SourceNoResponseException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SalesforceSourceExceptionTranslator implements SourceExceptionTranslator {

    @Override
    public RecordDataSyncException translateSourceException(Exception exception) {
        if (null == exception) {
            throw new RuntimeException("Unexpected null exception encountered");
        }
        if (exception instanceof RecordDataSyncException) {
            return (RecordDataSyncException) exception;
        }

        Throwable distinguishingException = getDistinguishingException(exception);
        if (distinguishingException != null) {
            if (distinguishingException instanceof AuthenticationFailureException) {
                // Each wrapper receives the original exception, not the matched cause.
                return new SourceBadCredentialsException(exception);
            } else if (distinguishingException instanceof SalesforceNoResponseException) {
                return new SourceNoResponseException(exception);
            }
        }
        return new SourceGenericDataSyncException(exception);
    }

    private Throwable getDistinguishingException(Exception exception) {
        Throwable distinguishingException = null;
        // The search starts at the exception itself and stops at the first match, so an outer
        // no-response exception takes precedence over an authentication failure nested inside it.
        for (Throwable current : ExceptionUtils.getThrowableList(exception)) {
            if (current instanceof SalesforceNoResponseException || current instanceof AuthenticationFailureException) {
                distinguishingException = current;
                break;
            }
        }
        return distinguishingException;
    }
}
