// Stand-in for the AWS SDK for Android (com.amazonaws.AmazonClientException): the service could not be reached.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AmazonClientException(String message) {
        super(message);
    }
}
