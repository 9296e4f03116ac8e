// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.model.GetObjectRequest).
package com.amazonaws.services.s3.model;

/** Reads the object under a key in a bucket. */
public class GetObjectRequest {
    private final String bucketName;
    private final String key;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }
}
