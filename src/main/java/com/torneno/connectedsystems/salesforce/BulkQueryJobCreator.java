/*
 * Creates a Salesforce bulk query job through the client and polls its state every five seconds
 * until it reaches JOB_COMPLETE, then returns the job id. The caller's thread blocks for the whole
 * wait. A FAILED state on the creation response, or a FAILED or ABORTED state while polling, ends
 * in a JobCreationFailureException that carries the job id and the client's correlation id. The
 * loop itself places no limit on the number of polls.
 */
package com.torneno.connectedsystems.salesforce;

import com.torneno.connectedsystems.salesforce.client.JobState;
import com.torneno.connectedsystems.salesforce.client.SalesforceModernRecordClient;
import com.torneno.connectedsystems.salesforce.client.entities.CreateQueryJobResponse;
import com.torneno.connectedsystems.salesforce.client.entities.GetQueryJobStateResponse;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.connectedsystems.salesforce.client.exceptions.JobCreationFailureException;

import java.io.IOException;
import java.util.List;

/**
 * Handles the creation of a bulk query job and awaiting its completion.
 */
public class BulkQueryJobCreator {
    private final SalesforceModernRecordClient salesforceClient;
    private static final long JOB_STATUS_CHECK_DELAY_MILLISECONDS = 5000L;

    public BulkQueryJobCreator(SalesforceModernRecordClient salesforceClient) {
        this.salesforceClient = salesforceClient;
    }

    /**
     * Create a bulk query job and await its completion.
     *
     * @param sObjectType Salesforce object type
     * @param fields      attribute list
     * @return id of the bulk query job
     * @throws JobCreationFailureException
     */
    public String createJobAndAwaitCompletion(String sObjectType, List<String> fields) throws IOException,
            AuthenticationFailureException, JobCreationFailureException {
        CreateQueryJobResponse queryJobResponse = salesforceClient.createQueryJob(sObjectType, fields);
        String jobId = queryJobResponse.getId();
        // The creation response is checked before the first sleep, so a job that fails at once is
        // reported without a five-second wait; ABORTED is not checked at this point.
        if (JobState.FAILED.equals(queryJobResponse.getState())) {
            String exceptionMessage = String.format("Salesforce Bulk Query Job has failed [ID: %s, correlation ID: %s]", jobId, salesforceClient.getCorrelationId());
            throw new JobCreationFailureException(exceptionMessage);
        }
        JobState jobState;
        // Because this is a do-while, a sleep comes before every status request, including the
        // first, so even a job that is already complete costs one full delay. OPEN, IN_PROGRESS
        // and UPLOAD_COMPLETE all keep the loop going.
        do {
            try {
                Thread.sleep(JOB_STATUS_CHECK_DELAY_MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the unchecked wrapper is thrown, so code
                // further up can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            GetQueryJobStateResponse getQueryJobStateResponse = salesforceClient.getQueryJobStatus(jobId);
            jobState = getQueryJobStateResponse.getState();
            if (JobState.FAILED.equals(jobState) || JobState.ABORTED.equals(jobState)) {
                // This message takes the id from the status response rather than the local jobId.
                String exceptionMessage = String.format("Salesforce Bulk Query Job [ID: %s, correlation ID: %s] changed its state to %s.", getQueryJobStateResponse.getId(),
                        salesforceClient.getCorrelationId(), getQueryJobStateResponse.getState().getState());
                throw new JobCreationFailureException(exceptionMessage);
            }
        } while (!JobState.JOB_COMPLETE.equals(jobState));
        return jobId;
    }

}
