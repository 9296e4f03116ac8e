// Stand-in for the AWS SDK for Android (com.amazonaws.AmazonServiceException): the service answered with an error.
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {
    private final int statusCode;

    public AmazonServiceException(String message, int statusCode) {
        super(message + " (HTTP " + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
