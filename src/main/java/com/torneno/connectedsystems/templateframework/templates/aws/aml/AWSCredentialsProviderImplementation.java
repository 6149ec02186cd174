/*
 * Adapts a fixed access key and secret key pair to the AWS SDK credentials provider interface.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

public class AWSCredentialsProviderImplementation implements AWSCredentialsProvider {
    private String awsAccessKeyId;
    private String awsSecretKey;

    public AWSCredentialsProviderImplementation(String key, String secret){
        this.awsAccessKeyId = key;
        this.awsSecretKey = secret;
    }

    public AWSCredentials getCredentials(){
            // Each call returns a new anonymous credentials object that reads this provider's two
            // fields.
            return new AWSCredentials() {

                @Override
                public String getAWSAccessKeyId() {
                    return awsAccessKeyId;
                }

                @Override
                public String getAWSSecretKey() {
                    return awsSecretKey;
                }
            };
    }

    @Override
    public void refresh(){

    }

}
