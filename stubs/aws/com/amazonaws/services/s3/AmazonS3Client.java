// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.AmazonS3Client): S3 over plain HTTP.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Talks to an S3-style object store at the endpoint named by the system property
 * calvadex.s3_endpoint (default http://127.0.0.1:8090/): PUT, GET and HEAD of
 * /&lt;bucket&gt;/&lt;key&gt;. Requests are not signed. A request that cannot be sent, or gets a 5xx
 * answer, is tried again up to maxErrorRetry times; any other answer outside 2xx throws
 * AmazonServiceException.
 */
public class AmazonS3Client {
    public static final String ENDPOINT_PROPERTY = "calvadex.s3_endpoint";
    private static final String DEFAULT_ENDPOINT = "http://127.0.0.1:8090/";

    /**
     * credentials and region are stored but never read: the endpoint comes from the system
     * property, while the SDK picks the host from the region.
     */
    private final AWSCredentials credentials;
    private final Region region;
    private final ClientConfiguration configuration;

    public AmazonS3Client(AWSCredentials credentials, Region region, ClientConfiguration configuration) {
        this.credentials = credentials;
        this.region = region;
        this.configuration = configuration;
    }

    /**
     * Returns nothing, where the SDK's putObject returns a PutObjectResult.
     */
    public void putObject(PutObjectRequest request) {
        HttpURLConnection connection = send("PUT", request.getBucketName(), request.getKey(), request);
        connection.disconnect();
    }

    public S3Object getObject(GetObjectRequest request) {
        HttpURLConnection connection = send("GET", request.getBucketName(), request.getKey(), null);
        try {
            // The connection stays open for the caller to read; the SDK's S3Object also carries
            // the key and metadata, which this one lacks.
            return new S3Object(connection.getInputStream());
        } catch (IOException e) {
            connection.disconnect();
            throw new AmazonClientException("Unable to read " + request.getKey(), e);
        }
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        HttpURLConnection connection = send("HEAD", bucketName, key, null);
        ObjectMetadata metadata = new ObjectMetadata(connection.getContentLengthLong());
        connection.disconnect();
        return metadata;
    }

    /**
     * Builds a path-style URL, endpoint/bucket/key, for every bucket; the SDK by default puts a
     * DNS-compatible bucket name into the host name.
     */
    private URL url(String bucketName, String key) throws IOException {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
        if (!endpoint.endsWith("/")) endpoint += "/";
        StringBuilder path = new StringBuilder(encode(bucketName));
        for (String segment : key.split("/", -1)) {
            path.append('/').append(encode(segment));
        }
        return new URL(endpoint + path);
    }

    private static String encode(String segment) throws UnsupportedEncodingException {
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    /** Sends the request and returns the connection once it has a 2xx answer. */
    private HttpURLConnection send(String method, String bucketName, String key, PutObjectRequest upload) {
        IOException lastError = null;
        int lastStatus = 0;
        for (int attempt = 0; attempt <= configuration.getMaxErrorRetry(); attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url(bucketName, key).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(configuration.getConnectionTimeout());
                connection.setReadTimeout(configuration.getSocketTimeout());
                if (upload != null) {
                    String type = URLConnection.guessContentTypeFromName(upload.getFile().getName());
                    connection.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(upload.getFile().length());
                    try (InputStream in = new FileInputStream(upload.getFile());
                         OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300) {
                    return connection;
                }
                connection.disconnect();
                if (status < 500) {
                    throw new AmazonServiceException(method + " /" + bucketName + "/" + key + " failed", status);
                }
                lastStatus = status;
            } catch (IOException e) {
                if (connection != null) connection.disconnect();
                lastError = e;
            }
        }
        if (lastError != null) {
            throw new AmazonClientException("Unable to reach the object store for " + key, lastError);
        }
        throw new AmazonServiceException(method + " /" + bucketName + "/" + key + " failed", lastStatus);
    }
}
