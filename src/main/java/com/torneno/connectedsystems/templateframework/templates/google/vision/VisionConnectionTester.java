/*
 * Checks a Google Vision API key by sending one call through VisionClient and turning the outcome
 * into a TestConnectionResult. getInstance hands out one shared instance, which holds no fields,
 * so each test depends only on the arguments passed in.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templateframework.templates.google.GoogleTestConnectionErrorFactory;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;

import java.io.IOException;
import java.net.URISyntaxException;

public final class VisionConnectionTester {
    private static VisionConnectionTester instance = null;

    private VisionConnectionTester() {}

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized VisionConnectionTester getInstance() {
        if (instance == null) {
            instance = new VisionConnectionTester();
        }
        return instance;
    }

    public TestConnectionResult testConnection(String apiKey, CstfHttpClient cstfHttpClient, ExecutionContext executionContext) {
        try(VisionClient visionClient =  new VisionClient(cstfHttpClient)) {
            // No request map is passed. The test succeeds when the call completes without raising
            // one of the caught exceptions.
            visionClient.execute(apiKey, null);
            return TestConnectionResult.success();
        } catch (URISyntaxException | IOException | MissingFieldsException | HttpException e) {
            // Only the localized error title goes into the result; the rest of the
            // IntegrationError is not carried over.
            GoogleTestConnectionErrorFactory errorFactory = new VisionTestConnectionErrorFactory(executionContext.getDesignerLocale());
            IntegrationError integrationError = errorFactory.getIntegrationError(e);
            return TestConnectionResult.error(integrationError.getTitle());
        }
    }
}
