package com.calvadex.commonutils.utils.download.oss;

import java.io.InputStream;

/**
 * 上传成功/失败/进度的回调.
 */
public interface OssCallBack {

    /**
     * 上传相关的接口.
     */
    interface Upload {

        /**
         * 上传成功
         * <p>注意: 本方法的调用线程并不一定是主线程</p>
         *
         * @param objectKey 上传后对象的URL
         */
        void onUploadSuccess(String objectKey);

        /**
         * 上传失败
         * <p>注意: 本方法的调用线程并不一定是主线程</p>
         *
         * @param message 信息
         */
        void onUploadFailure(String message);

        /**
         * 上传进度
         * <p>注意: 本方法的调用线程并不一定是主线程</p>
         *
         * @param progress 进度
         */
        void onUpLoadProgress(int progress);
    }

    /**
     * 下载相关的接口.
     */
    interface Download {

        /**
         * 下载成功
         * <p>注意: 本方法的调用线程并不一定是主线程</p>
         *
         * @param is 输入流
         */
        void onUploadSuccess(InputStream is);

        /**
         * 下载失败
         * <p>注意: 本方法的调用线程并不一定是主线程</p>
         *
         * @param message 信息
         */
        void onUploadFailure(String message);

        /**
         * 下载进度
         * <p>注意: 本方法的调用线程并不一定是主线程</p>
         *
         * @param progress 进度
         */
        void onDownLoadProgress(int progress);
    }
}
