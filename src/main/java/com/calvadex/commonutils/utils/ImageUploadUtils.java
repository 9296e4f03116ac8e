/*
 * Uploads one file or a list of images to one of three backends and reports the resulting remote
 * URLs through callbacks. The backends are the app server (a Retrofit multipart request), an OSS
 * bucket and an S3 bucket. Callers first pick a mode with imageUpload, FileUpload or
 * imageListUpload, which store the path or list and set UPLOAD_TYPE. They then call service, oss,
 * s3 or upload to dispatch. Each dispatch shows a RequestDialog, which the success paths or
 * notifyUploadFail dismiss. In a batch, each ImageBean in the shared list gets its URL replaced in
 * place, and the multiple callback fires once the batch is complete.
 */
package com.calvadex.commonutils.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.calvadex.commonutils.dialog.RequestDialog;
import com.calvadex.commonutils.network.BaseApi;
import com.calvadex.commonutils.network.ExceptionHandler;
import com.calvadex.commonutils.network.MyCallBack;
import com.calvadex.commonutils.network.RetrofitHttp;
import com.calvadex.commonutils.network.bean.ImageBean;

import java.io.File;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件工具
 *
 */
public class ImageUploadUtils {

    /**
     * Read at dispatch and again in every completion callback to choose single or batch handling;
     * being an instance field, changing the mode while uploads are in flight changes how their
     * pending results are handled.
     */
    private int UPLOAD_TYPE = -1;
    private static final int SINGLE_UPLOAD = 0; //图片单张上传
    private static final int MULTIPLE_UPLOAD = 1;//图片多张上传

    /**
     * Backend selectors passed from batchUpload to uploadingImg; SERVICE and OSS are matched
     * explicitly and any other value goes to S3.
     */
    private static final int SERVICE = 3; //服务器图片上传
    private static final int S3 = 4; //亚马逊文件上传
    private static final int OSS = 5; //阿里云文件上传

    /**
     * Type strings sent as the first argument of uploadImage: AVATAR for a single server upload,
     * REPORT for each item of a server batch.
     */
    public static final String AVATAR = "2";
    public static final String REPORT = "3";

    private String TAG;

    public interface UploadSingleCallBack {
        void uploadSuccess(String path);

        void uploadFail();
    }

    public interface UploadMultipleCallBack {
        void uploadSuccess(List<ImageBean> list);

        void uploadFail();
    }

    private Activity mContext;
    private UploadSingleCallBack uploadSingleCallBack;
    private UploadMultipleCallBack uploadMultipleCallBack;
    private String imagePath;
    private String fileType;
    /**
     * Batch list shared with all callbacks; its ImageBean URLs are overwritten in place with
     * remote URLs, and this same list object is handed to uploadSuccess.
     */
    private List<ImageBean> list;
    /**
     * Server batch responses that succeeded so far; reset by batchUpload and compared with
     * list.size() to detect completion, used only on the server path.
     */
    private int uploadedCount;

    public ImageUploadUtils(Activity context, String tag) {
        this.mContext = context;
        this.TAG = tag;
    }

    /**
     * 图片单张加载
     *
     * @param imagePath            图片地址
     * @param uploadSingleCallBack 图片单个上传回调
     */
    public ImageUploadUtils imageUpload(String imagePath, UploadSingleCallBack uploadSingleCallBack) {
        this.uploadSingleCallBack = uploadSingleCallBack;
        this.imagePath = imagePath;
        this.UPLOAD_TYPE = SINGLE_UPLOAD;
        // An empty fileType makes ossUpLoad guess the suffix from the path. imageListUpload leaves
        // fileType as it is, and ossUpLoad treats a null fileType like an empty one.
        this.fileType = "";
        return this;
    }

    /**
     * 多张图片加载
     *
     * @param list                   图片地址的集合
     * @param uploadMultipleCallBack 图片多张上传回调
     */
    public ImageUploadUtils imageListUpload(List<ImageBean> list, UploadMultipleCallBack uploadMultipleCallBack) {
        this.uploadMultipleCallBack = uploadMultipleCallBack;
        this.list = list;
        this.UPLOAD_TYPE = MULTIPLE_UPLOAD;
        return this;
    }

    /**
     * 文件文件加载
     *
     * @param filePath             文件地址
     * @param fileType             文件格式
     * @param uploadSingleCallBack 文件上传回调
     */
    public ImageUploadUtils FileUpload(String filePath, String fileType, UploadSingleCallBack uploadSingleCallBack) {
        // fileType is the object-key suffix ossUpLoad uses, e.g. ".pdf"; the S3 path ignores it
        // and picks .mp4 or .jpg from the path.
        this.uploadSingleCallBack = uploadSingleCallBack;
        this.imagePath = filePath;
        this.fileType = fileType;
        this.UPLOAD_TYPE = SINGLE_UPLOAD;
        return this;
    }

    /**
     * 上传图片到服务器
     */
    public void service() {
        // The dialog opens before dispatch and is closed by a success path or a failure.
        RequestDialog.Companion.show(mContext);
        if (UPLOAD_TYPE == SINGLE_UPLOAD) {
            // SINGLE_UPLOAD only fills the position parameter here; single mode never reads
            // position.
            requestUpload(imagePath, AVATAR, SINGLE_UPLOAD);
        } else {
            batchUpload(list, SERVICE);
        }
    }

    /**
     * 阿里云上传
     */
    public void oss() {
        RequestDialog.Companion.show(mContext);
        if (UPLOAD_TYPE == SINGLE_UPLOAD) {
            ossUpLoad(imagePath);
        } else {
            batchUpload(list, OSS);
        }
    }

    /**
     * 亚马逊s3上传
     */
    public void s3() {
        RequestDialog.Companion.show(mContext);
        if (UPLOAD_TYPE == SINGLE_UPLOAD) {
            // The path goes to the constructor, which derives the suffix from it, and to execute,
            // whose doInBackground uploads it and returns it to onPostExecute for matching.
            new S3Example(imagePath).execute(imagePath);
        } else {
            batchUpload(list, S3);
        }
    }

    /**
     * 图片上传
     */
    public void upload() {
        // Delegates to the S3 backend.
        s3();
    }

    //批量上传
    private void batchUpload(List<ImageBean> list, int type) {
        // Each item starts an asynchronous upload right away, so all run concurrently; completion
        // is detected in the callbacks, not by this loop.
        uploadedCount = 0;
        for (int i = 0; i < list.size(); i++) {
            uploadingImg(list.get(i).getImageUrls(), i, type);
        }
    }

    /**
     * Only the server path uses position; OSS and S3 results are matched back to the list by file
     * name in setUploadCallPath.
     */
    private synchronized void uploadingImg(String path, int position, int type) {//加锁
        if (type == SERVICE) {
            requestUpload(path, REPORT, position);
        } else if (type == OSS) {
            ossUpLoad(path);
        } else {
            new S3Example(path).execute(path);
        }
    }

    //请求服务器
    private void requestUpload(String path, String type, int position) {
        File file = new File(path);
        // The whole file becomes the part body under form field "file", with its own name as
        // filename; the token is read from shared preferences under "sp_token".
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        RetrofitHttp.INSTANCE.getRetrofit(0).create(BaseApi.class).uploadImage(type, SpUtils.INSTANCE.getStringSp("sp_token"), part).enqueue(new MyCallBack(mContext) {
            @Override
            public void onSuccessful(JSONObject data) {
                LogUtils.INSTANCE.i(TAG, "onSuccessful: ----------上传服务器ok---------：" + data.toString());
                int code = 0;
                try {
                    code = data.getInt("code");
                    if (code == 200) {
                        // The "data" field holds the URL; in a batch, position ties the response
                        // to the item it was started for, so a response for item 1 updates
                        // list.get(1) whatever order responses arrive in.
                        String picUrl = data.getString("data");
                        if (UPLOAD_TYPE == SINGLE_UPLOAD) {
                            RequestDialog.Companion.dismiss(mContext);
                            uploadSingleCallBack.uploadSuccess(picUrl);
                        } else {
                            ImageBean bean = list.get(position);
                            bean.setImageUrls(picUrl);
                            // Only the response that completes the batch closes the dialog and
                            // fires the batch callback.
                            if (++uploadedCount == list.size()) {
                                RequestDialog.Companion.dismiss(mContext);
                                uploadMultipleCallBack.uploadSuccess(list);
                            }
                        }
                    } else {
                        // On a non-200 code the dialog is dismissed and the fail callback is
                        // called.
                        ExceptionHandler.INSTANCE.onFailure(mContext, code, TAG);
                        notifyUploadFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyUploadFail();
                }
            }
        }.isShow(false, true));
    }

    //阿里云上传
    private void ossUpLoad(String filePath) {
        LogUtils.INSTANCE.i(TAG, " ----------开始上传---------" + filePath + "-----------" + Environment.getExternalStorageDirectory());
        // 构造上传请求
        String suffix = filePath.contains(".mp4") ? ".mp4" : ".jpg";
        if (fileType != null && !fileType.isEmpty()) {
            suffix = fileType;
        }
        // The object key is an uppercase random UUID plus the suffix, so each upload gets its own
        // key, and the same key builds the public URL below.
        String uuid = UUID.randomUUID().toString().toUpperCase();
        PutObjectRequest put = new PutObjectRequest("media-bucket", uuid + suffix, filePath);
        // Copied into an effectively final local so the anonymous callbacks can capture it, since
        // suffix is reassigned above.
        String finalSuffix = suffix;

        /*
         * 异步上传
         */
        PublicUtils.INSTANCE.getOss(mContext, new OnInitOssListener() {
            @Override
            public void success(OSS oss) {
                oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        if (result.getStatusCode() == 200) {
                            // The result is moved to the UI thread before the dialog, the list and
                            // the user callbacks are touched.
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String path = "https://media-bucket.oss.example/" + uuid + finalSuffix;
                                    LogUtils.INSTANCE.i(TAG, "onSuccess: ----------上传阿里云ok---------" + path + "---------" + request.getUploadFilePath());
                                    if (UPLOAD_TYPE == SINGLE_UPLOAD) {
                                        RequestDialog.Companion.dismiss(mContext);
                                        uploadSingleCallBack.uploadSuccess(path);
                                    } else {
                                        // Batch items are matched by the local path the request
                                        // was built with.
                                        setUploadCallPath(request.getUploadFilePath(), path);
                                        if (isUploadCompleted()) {
                                            RequestDialog.Companion.dismiss(mContext);
                                            uploadMultipleCallBack.uploadSuccess(list);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // Failure is reported on the UI thread, while the exception logging below
                        // runs on the callback thread.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyUploadFail();
                            }
                        });
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }
                    }
                });
            }
        });
    }

    //匹配上传回调路径并赋值
    private void setUploadCallPath(String filePath, String path) {
        // Keeps the last slash and the file name, e.g. "/sdcard/DCIM/a.jpg" gives "/a.jpg"; the
        // first bean whose URL contains it is replaced and the search stops.
        String substring = filePath.substring(filePath.lastIndexOf("/"));
        for (int i = 0; i < list.size(); i++) {
            ImageBean bean = list.get(i);
            if (bean.getImageUrls().contains(substring)) {
                bean.setImageUrls(path);
                break;
            }
        }
    }

    //是否上传完成
    private boolean isUploadCompleted() {
        // An item counts as done once its URL contains "http", and any local path left makes this
        // false, so only the upload that finishes the last item passes.
        for (int i = 0; i < list.size(); i++) {
            ImageBean bean = list.get(i);
            //包含http为上传成功的路径
            if (!bean.getImageUrls().contains("http")) return false;
        }
        return true;
    }

    /**
     * Shared failure path for all three backends: it dismisses the dialog, then calls whichever
     * callback UPLOAD_TYPE selects. In a batch each failing item calls it, so uploadFail can fire
     * more than once.
     */
    private void notifyUploadFail() {
        RequestDialog.Companion.dismiss(mContext);
        if (UPLOAD_TYPE == SINGLE_UPLOAD) {
            uploadSingleCallBack.uploadFail();
        } else {
            uploadMultipleCallBack.uploadFail();
        }
    }

    /**
     * Runs one S3 put. doInBackground uploads on a worker thread and returns the local path, or
     * null on failure. onPostExecute, on the UI thread, turns that result into a public URL or a
     * failure.
     */
    private class S3Example extends AsyncTask<String, Void, String> {

        String uuid = "";
        String suffix = "";

        /**
         * Key and suffix are fixed at construction so doInBackground and onPostExecute agree on
         * them.
         */
        public S3Example(String path) {
            if (path.contains(".mp4")) {
                suffix = ".mp4";
            } else {
                suffix = ".jpg";
            }
            uuid = UUID.randomUUID().toString().toUpperCase();
        }

        @Override
        protected String doInBackground(String... strings) {
            File file = new File(strings[0]);
            com.amazonaws.services.s3.model.PutObjectRequest amazonPutObjectRequest = new com.amazonaws.services.s3.model.PutObjectRequest("app-bucket", uuid + suffix, file);
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            // Connect and socket timeouts are 60000 ms each, with at most 5 connections and 2
            // retries on error.
            clientConfiguration.setConnectionTimeout(60000);
            clientConfiguration.setSocketTimeout(60000);
            clientConfiguration.setMaxConnections(5);
            clientConfiguration.setMaxErrorRetry(2);
            String accessKey = Configuration.S3_ACCESS_KEY;
            String secretKey = Configuration.S3_SECRET_KEY;

            LogUtils.INSTANCE.i("984654565", "accessKey = " + accessKey);
            try {
                AmazonS3Client s3Client = new AmazonS3Client(
                        new BasicAWSCredentials(
                                accessKey, secretKey), Region.getRegion("eu-central-1"), clientConfiguration);
                s3Client.putObject(amazonPutObjectRequest);
            } catch (AmazonClientException e) {
                e.printStackTrace();
                // A null result tells onPostExecute the put failed.
                return null;
            }
            return strings[0];
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (path == null) {
                notifyUploadFail();
                return;
            }

            //拼接图片路径 (on the object store the setting "calvadex.s3_endpoint" names, as the upload went)
            String uploadPath = System.getProperty("calvadex.s3_endpoint", "https://s3.eu-central-1.amazonaws.com/") + "app-bucket/" + uuid + suffix;
            LogUtils.INSTANCE.i(TAG, "onPostExecute: ----------上传亚马逊ok---------" + uploadPath);
            if (UPLOAD_TYPE == SINGLE_UPLOAD) {
                RequestDialog.Companion.dismiss(mContext);
                uploadSingleCallBack.uploadSuccess(uploadPath);
            } else {
                // path is the local file that was uploaded, which lets setUploadCallPath find its
                // list entry.
                setUploadCallPath(path, uploadPath);
                if (isUploadCompleted()) {
                    RequestDialog.Companion.dismiss(mContext);
                    uploadMultipleCallBack.uploadSuccess(list);
                }
            }
        }
    }
}
