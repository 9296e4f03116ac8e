// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.model.S3Object).
package com.amazonaws.services.s3.model;

import java.io.InputStream;

/** An object being read: the caller reads and closes its content. */
public class S3Object {
    private final String bucketName;
    private final String key;
    private final ObjectMetadata metadata;
    private final InputStream content;

    public S3Object(String bucketName, String key, ObjectMetadata metadata, InputStream content) {
        this.bucketName = bucketName;
        this.key = key;
        this.metadata = metadata;
        this.content = content;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public ObjectMetadata getObjectMetadata() {
        return metadata;
    }

    public InputStream getObjectContent() {
        return content;
    }
}
