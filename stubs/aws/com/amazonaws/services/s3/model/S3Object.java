// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.model.S3Object).
package com.amazonaws.services.s3.model;

import java.io.InputStream;

/** An object being read: the caller reads and closes its content. */
public class S3Object {
    private final InputStream content;

    public S3Object(InputStream content) {
        this.content = content;
    }

    public InputStream getObjectContent() {
        return content;
    }
}
