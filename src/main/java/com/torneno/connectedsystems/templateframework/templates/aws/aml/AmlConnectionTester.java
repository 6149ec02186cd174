/*
 * Tests an Amazon Machine Learning connection by checking the required fields first. Only when all
 * of them are present does it build a client and call describeMLModels. A call that returns yields
 * a success result. Missing fields yield an error listing their localized names. Any exception
 * thrown while building or calling the client becomes an error through
 * AmlExceptionProviderForTestConnection, using the designer's locale.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.machinelearning.AmazonMachineLearningClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;

import java.util.List;

public class AmlConnectionTester {
    private final AmazonMachineLearningClientFactory amazonMachineLearningClientFactory;

    public AmlConnectionTester(final AmazonMachineLearningClientFactory amazonMachineLearningClientFactory){
        this.amazonMachineLearningClientFactory = amazonMachineLearningClientFactory;
    }

    public TestConnectionResult testConnection(final AwsMLConnectedSystemInfo awsMLConnectedSystemInfo,
                                               final ExecutionContext executionContext){
        // This is built from the designer locale before the field check; only the missing-field
        // branch reads it.
        AmlValidationProvider amlValidationProvider = createAmlValidationProvider(executionContext);

        if (awsMLConnectedSystemInfo.areFieldsPresent()){
            try {
                final AmazonMachineLearningClient amazonMachineLearningClient = amazonMachineLearningClientFactory.getAmazonMachineLearningClient(awsMLConnectedSystemInfo, executionContext.getProxyConfigurationData());
                // The returned model list is ignored; the call only shows that the client can
                // reach the service with these settings and credentials.
                amazonMachineLearningClient.describeMLModels();
                return TestConnectionResult.success();
            } catch (SdkClientException e) {
                return getExceptionResult(executionContext, e);
            } catch (Exception e){
                return getExceptionResult(executionContext, e);
            }
        } else {
            return getMissingFieldResult(amlValidationProvider, awsMLConnectedSystemInfo);
        }
    }

    private TestConnectionResult getMissingFieldResult(final AmlValidationProvider amlValidationProvider,
                                                       final AwsMLConnectedSystemInfo awsMLConnectedSystemInfo) {
        // The names of the empty fields are localized before being placed in the error result.
        List<String> localizedRequiredFields = amlValidationProvider.getLocalizedConnectedSystemRequiredFields(awsMLConnectedSystemInfo.getEmptyFields());
        return TestConnectionResult.error(localizedRequiredFields);
    }

    /**
     * For SDK client failures, the result carries the title of the mapped IntegrationError, not
     * its message.
     */
    private TestConnectionResult getExceptionResult(final ExecutionContext executionContext, final SdkClientException e) {
        final AmlExceptionProvider exceptionProvider = new AmlExceptionProviderForTestConnection(executionContext.getDesignerLocale());
        final IntegrationError integrationError = exceptionProvider.toIntegrationError(e);
        return TestConnectionResult.error(integrationError.getTitle());
    }

    // Fallback for exceptions other than SDK client exceptions
    private TestConnectionResult getExceptionResult(final ExecutionContext executionContext, final Exception e) {
        // This path reports the mapped error's message, where the SDK overload reports its title.
        final AmlExceptionProvider exceptionProvider = new AmlExceptionProviderForTestConnection(executionContext.getDesignerLocale());
        final IntegrationError integrationError = exceptionProvider.toIntegrationError(e);
        return TestConnectionResult.error(integrationError.getMessage());
    }

    /**
     * The validation provider localizes field names through an AmlInternationalizer set to the
     * designer's locale.
     */
    private AmlValidationProvider createAmlValidationProvider(final ExecutionContext executionContext) {
        AmlInternationalizer amlInternationalizer = new AmlInternationalizer(executionContext.getDesignerLocale());
        return new AmlValidationProvider(amlInternationalizer);
    }
}
