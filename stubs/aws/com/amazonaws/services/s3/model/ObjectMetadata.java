// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.model.ObjectMetadata).
package com.amazonaws.services.s3.model;

/** What the service says about a stored object. */
public class ObjectMetadata {
    private final long contentLength;

    public ObjectMetadata(long contentLength) {
        this.contentLength = contentLength;
    }

    /** The size in bytes. */
    public long getContentLength() {
        return contentLength;
    }
}
