/*
 * Builds an Amazon Machine Learning client from a connected system's region and key pair, plus the
 * platform's proxy settings. The proxy data is mapped to a ClientConfiguration, the endpoint is
 * derived from the region, and the keys are wrapped in AWSCredentialsProviderImplementation before
 * the client is built.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.machinelearning.AmazonMachineLearningClient;
import com.amazonaws.services.machinelearning.AmazonMachineLearningClientBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

public class AmazonMachineLearningClientFactory {

    /**
     * Read once, at class load, from the aws.ml.url system property; the format must hold exactly
     * one %s for the region.
     */
    private static final String ENDPOINT_FORMAT = System.getProperty("aws.ml.url", "https://machinelearning.%s.amazonaws.com");

    public AmazonMachineLearningClient getAmazonMachineLearningClient(AwsMLConnectedSystemInfo amlCsInfo, ProxyConfigurationData proxyConfigurationData){
        final AmazonMachineLearningClientBuilder clientBuilder = AmazonMachineLearningClientBuilder.standard();

        ProxyDataToClientConfigurationMapper proxyToClientMapper = new ProxyDataToClientConfigurationMapper();
        final ClientConfiguration clientConfiguration = proxyToClientMapper.mapToClientConfiguration(proxyConfigurationData);
        clientBuilder.setClientConfiguration(clientConfiguration);

        String region = amlCsInfo.getRegion();
        clientBuilder.setEndpointConfiguration(new EndpointConfiguration(String.format(ENDPOINT_FORMAT, region), region));

        AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProviderImplementation(amlCsInfo.getAccessKey(), amlCsInfo.getSecretAccessKey());
        clientBuilder.setCredentials(awsCredentialsProvider);

        // The builder's build() is declared to return the interface type, hence the cast to the
        // client class.
        return (AmazonMachineLearningClient) clientBuilder.build();
    }
}
