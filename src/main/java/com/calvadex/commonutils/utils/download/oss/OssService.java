/*
 * Wraps an OSS client to fetch objects synchronously, read object metadata, and run asynchronous
 * downloads and file uploads that report progress, results and errors through the OssCallBack
 * listeners. The client comes from the constructor or the public field mOss and must be set before
 * any request method is called. The asynchronous methods return at once; the SDK later invokes the
 * progress and completion callbacks, which forward to the listener on whatever thread the SDK
 * uses. ConvertStreamToString is a standalone helper that reads a stream fully into a string.
 */
package com.calvadex.commonutils.utils.download.oss;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * OSS 上传下载工具类.
 */
public class OssService {

    /**
     * Shared by every request method; the no-argument constructor leaves it null, so callers using
     * that constructor must assign it first.
     */
    public OSS mOss;

    public OssService() {

    }

    public OssService(OSS oss) {
        mOss = oss;
    }


    /**
     * 同步下载.
     *
     * @param objectKey  对象的ID
     * @param bucketName 桶ID
     * @return 下载结果, objectKey 为空时返回 null
     */
    public GetObjectResult syncDownload(String objectKey, String bucketName) throws ClientException, ServiceException {
        // Only an empty or null key short-circuits; the bucket name is passed to the request
        // unchecked.
        if (TextUtils.isEmpty(objectKey)) {
            return null;
        }
        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
        return mOss.getObject(get);
    }

    public HeadObjectResult getFileInfo(String objectKey, String bucketName) throws ClientException, ServiceException {
        // Unlike the download methods, there is no empty-key guard: the metadata request is sent
        // as given, and download in OssUtils reads the content length from its result.
        HeadObjectRequest head = new HeadObjectRequest(bucketName, objectKey);
        return mOss.headObject(head);
    }

    /**
     * 异步下载
     *
     * @param objectKey        对象的ID
     * @param bucketName       桶的ID
     * @param downloadListener 监听器
     */
    public void asyncDownload(String objectKey, String bucketName, final OssCallBack.Download downloadListener) {
        // With an empty key it returns without calling any listener method, so the caller gets no
        // success, failure or progress signal.
        if (TextUtils.isEmpty(objectKey)) {
            return;
        }
        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                Log.d("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                // 51200 / 2048 = 25.
                int progress = (int) (100 * currentSize / totalSize);
                downloadListener.onDownLoadProgress(progress);
            }
        });


        OSSLog.logDebug("asyncGetObject");
        mOss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream is = result.getObjectContent();
                // The stream is closed right after the listener returns, so the listener must read
                // everything it needs from it before returning.
                downloadListener.onUploadSuccess(is);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Stays empty if neither exception is set; when both are set, the service
                // exception text replaces the client one because it is assigned second.
                String info = "";
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    info = clientExcepion.toString();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    info = serviceException.toString();
                }
                downloadListener.onUploadFailure(info);
            }
        });

    }

    /**
     * 上传文件
     *
     * @param objectKey      对象的ID
     * @param objPath        对象在本地的位置
     * @param bucketName     桶的ID
     * @param uploadListener 上传回调
     */
    public void asyncUploadFile(String objectKey, String objPath, String bucketName, final OssCallBack.Upload uploadListener) {
        // Taken before the input checks, so the logged cost covers the whole call up to
        // completion.
        final long upload_start = System.currentTimeMillis();
        OSSLog.logDebug("upload start" + objPath);

        // This guard and the two below return without calling any listener method, so an empty
        // key, an empty path or a missing local file produces no failure callback.
        if (TextUtils.isEmpty(objectKey)) {
            return;
        }
        if (TextUtils.isEmpty(objPath)) {
            return;
        }
        File file = new File(objPath);
        if (!file.exists()) {
            return;
        }

        final String keyVideo = objectKey;

        //创建上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, keyVideo, objPath);
        //异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                int progress = (int) (100 * currentSize / totalSize);
                uploadListener.onUpLoadProgress(progress);
            }
        });

        OSSLog.logDebug(" asyncPutObject ");
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.e("333333333333333", "上传成功");
                long upload_end = System.currentTimeMillis();
                // The reported address is built from the bucket name and key with a fixed regional
                // host, not read from the upload result.
                String objectURL = "https://" + bucketName + ".oss-cn-shenzhen.aliyuncs.com/" + objectKey;
                uploadListener.onUploadSuccess(objectURL);
                OSSLog.logDebug("upload cost: " + (float) (upload_end - upload_start) / 1000);

                Log.e("33333333333333333", "\nObject: " + request.getObjectKey() +
                               "\nETag: " + result.getETag() +
                               "\nRequestId: " + result.getRequestId() +
                               "\nCallback: " + result.getServerCallbackReturnBody());
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                Log.e("333333333333333", "上传失败");
                String info = "";
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    info = clientExcepion.toString();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    info = serviceException.toString();
                }
                uploadListener.onUploadFailure(info);
            }
        });
    }


    /**
     * 将 IO流 转换为 String.
     */
    public String ConvertStreamToString(InputStream is) {
        // Bytes are collected raw and only turned into text at the end, so multi-byte characters
        // split across 1024-byte reads stay intact.
        ByteArrayOutputStream byte_Out = new ByteArrayOutputStream();

        int ch;
        byte[] arr = new byte[1024];
        try {

            while ((ch = is.read(arr)) != -1) {
                byte_Out.write(arr, 0, ch);
            }
            is.close();
        } catch (Exception e) {
            // 忽略读取异常, 返回已读取的内容
        }

        // Decodes with the platform default charset.
        return byte_Out.toString();
    }
}
