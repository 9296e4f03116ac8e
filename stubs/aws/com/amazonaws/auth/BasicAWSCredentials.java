// Stand-in for the AWS SDK for Android (com.amazonaws.auth.BasicAWSCredentials).
package com.amazonaws.auth;

/**
 * Stores both keys unchecked, while the SDK throws on a null key.
 */
public class BasicAWSCredentials implements AWSCredentials {
    private final String accessKey;
    private final String secretKey;

    public BasicAWSCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    @Override
    public String getAWSAccessKeyId() {
        return accessKey;
    }

    @Override
    public String getAWSSecretKey() {
        return secretKey;
    }
}
