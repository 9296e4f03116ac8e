/*
 * Fetches either a whole object or only its metadata from an S3 bucket and key through an
 * AmazonS3Client. The client must be set through the constructor or the public field before either
 * method is called.
 */
package com.calvadex.commonutils.utils.download.s3;

import android.text.TextUtils;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

public class S3Service {

    public AmazonS3Client mS3;


    public S3Service() {
    }


    public S3Service(AmazonS3Client s3) {
        this.mS3 = s3;
    }


    /**
     * 同步下载
     */
    public S3Object syncDownload(String objKey, String bucketName) throws Exception {
        // An empty key returns null at once, without sending any request.
        if (TextUtils.isEmpty(objKey)) {
            return null;
        }

        GetObjectRequest request = new GetObjectRequest(bucketName, objKey);
        return mS3.getObject(request);
    }


    public ObjectMetadata getFileInfo(String objKey, String bucketName) throws Exception {
        GetObjectRequest request = new GetObjectRequest(bucketName, objKey);
        return mS3.getObjectMetadata(bucketName, objKey);
    }
}
