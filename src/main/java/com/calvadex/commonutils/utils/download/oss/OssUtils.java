/*
 * Downloads an upgrade file from OSS into the app's external downloads folder and splits it into
 * fixed-size packets, with a CRC-16 and a byte checksum over the data. downloadFile starts an
 * AsyncTask whose background step creates a fresh OssService, fetches or reuses the local copy,
 * and fills the public fields with the parsed data; the listener then hears the result on the main
 * thread. Callers should read fwFile, allFileData, upAllPack, upCrcValue and upCheckSumValue only
 * after onSuccess, since the background thread writes them. The Context is needed by download,
 * getFile and client creation.
 */
package com.calvadex.commonutils.utils.download.oss;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.calvadex.commonutils.utils.Configuration;
import com.calvadex.commonutils.utils.download.FileDownloadListener;
import com.soltavex.support.ble.utils.CRC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OssUtils {

    public int upTotalPack;
    public Long upCheckSumValue;
    public int upCrcValue;
    public int fileLength;
    /**
     * Packet size in bytes used by parseFwFile for the packet count, the zero-padded CRC buffer
     * and the rows of upAllPack.
     */
    public int packLen = 16;
    /*整包升级文件解析*/
    /*升级文件及分包数据*/
    public File fwFile;
    public byte[] allFileData;
    public byte[][] upAllPack;
    private static final String TAG = "OssUtils";
    private OssService ossService;
    private Context context;
    /**
     * Starts true and nothing in this class changes it, so download always compares the local file
     * length with the server's before reusing the file.
     */
    private boolean isCheckFile = true;
    private FileDownloadListener listener;

    public OssUtils() {

    }

    /**
     * 构造器.
     *
     * @param context context
     */
    public OssUtils(Context context) {
        this.context = context;
    }

    public void downloadFile(String path, FileDownloadListener listener) {
        this.listener = listener;
        // onStart runs synchronously on the calling thread before the task is queued; the listener
        // field is overwritten on each call, so a second call before the first finishes also
        // receives the first task's result.
        listener.onStart();
        new DownloadAsyncTask().execute(path);
    }

    public File getFile(String path) {
        // Resolves the same local location download uses, keyed only by the text after the last
        // slash, without contacting the server; e.g. "fw/v2/app.bin" maps to app.bin in the
        // downloads folder.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        File localPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(localPath, fileName);
    }

    /**
     * 初始化 oss 信息.
     *
     * @param aliOSSKeyID     aliOSSKeyID
     * @param aliOSSKeySecret aliOSSKeySecret
     * @return OssService实例
     */
    private OssService initOssService(String aliOSSKeyID, String aliOSSKeySecret) {
        Log.e(TAG, "init OSS credential provider");
        // The setting "calvadex.oss_endpoint" may name another endpoint.
        String endpoint = System.getProperty("calvadex.oss_endpoint", "https://oss-cn-shenzhen.aliyuncs.com");

        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(aliOSSKeyID, aliOSSKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次

        OSS oss = new OSSClient(context, endpoint, credentialProvider, conf);
        //开启日志
        OSSLog.enableLog();
        return new OssService(oss);
    }

    private class DownloadAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                // A new client is built on every run, and any exception from download or parsing,
                // including wrapped SDK and IO errors, turns into FAILURE.
                ossService = initOssService(Configuration.OSS_ACCESS_KEY_ID, Configuration.OSS_ACCESS_KEY_SECRET);
                fwFile = download(strings[0]);
                parseFwFile(fwFile);
                return "SUCCESS";
            } catch (Exception e) {
                return "FAILURE";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread; FAILURE always reports an empty message.
            if ("SUCCESS".equals(s)) {
                listener.onSuccess();
            } else if ("FAILURE".equals(s)) {
                listener.onFailure("");
            }
        }
    }

    /**
     * 文件下载.
     *
     * @param path 文件路径(用于从OSS中获取文件)
     * @return 下载之后的文件
     */
    private File download(String path) {
        // Returns null here, which parseFwFile then ignores, so an empty path still ends in
        // SUCCESS with fwFile null.
        if (TextUtils.isEmpty(path)) {
            return null;
        }


        String bucket;
        // Only the bucket choice looks at the full path; the object key used below is the last
        // path segment alone.
        if (path.contains("omni-lock-version")) {
            bucket = "omni-lock-version";
        } else {
            bucket = "calvadex-go-app";
        }


        String fileName = path.substring(path.lastIndexOf("/") + 1);
        File localPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        File file = new File(localPath, fileName);

        if (isCheckFile) {
            //获取OSS服务器上的文件长度
            long serverFileLength = 0;
            // 从服务器上获取最新的文件信息
            try {
                // If the metadata call fails, serverFileLength stays 0 and the length check below
                // cannot match, so the file is downloaded again.
                HeadObjectResult result = ossService.getFileInfo(fileName, bucket);
                ObjectMetadata metadata = result.getMetadata();
                serverFileLength = metadata.getContentLength();
            } catch (ClientException | ServiceException e) {
                e.printStackTrace();
            }

            // 校验和手机上的文件长度
            if (file.exists() && 0 != serverFileLength && file.length() == serverFileLength) {
                // Reached only when the local file exists and its length equals the server's
                // nonzero length; any mismatch falls through to a fresh download.
                Log.d(TAG, "文件已存在, 直接返回: " + file.getAbsolutePath());
                return file;
            }
        } else {
            if (file.exists()) {
                Log.d(TAG, "文件已存在, 不检查更新直接返回: " + file.getAbsolutePath());
                return file;
            }
        }

        try {
            Log.d(TAG, "OSS下载: " + path);
            GetObjectResult result = ossService.syncDownload(fileName, bucket);
            InputStream objectContent = result.getObjectContent();
            file = saveFile(objectContent, localPath, fileName);
        } catch (ClientException | ServiceException e) {
            e.printStackTrace();
            // SDK failures are rethrown unchecked so the background task reports FAILURE.
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * 保存文件(包括创建文件).
     *
     * @param inputStream 输入流
     * @param localPath   保存目录
     * @param fileName    文件名称
     * @return 创建的文件
     */
    private File saveFile(InputStream inputStream, File localPath, String fileName) {
        Log.d(TAG, "保存文件到本地: " + localPath.getAbsolutePath() + fileName);

        File file = new File(localPath, fileName);

        try {
            // An existing file is only deleted here; the FileOutputStream below creates the file
            // again in either branch.
            if (file.exists()) {
                file.delete(); // 如果文件存在,则删除文件
            } else {
                boolean isCreateFile = file.createNewFile();// 创建文件
                Log.i(TAG, "uploadLogFile: 创建文件 flag" + isCreateFile);
            }
            try (BufferedInputStream in = new BufferedInputStream(inputStream);
                 FileOutputStream out = new FileOutputStream(file)) {

                byte[] b = new byte[1024 * 8];// 一次读取1024*8字节
                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(b)) >= 0) {
                    out.write(b, 0, len);// 读取到的数据写到本地文件中
                }
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial file so no truncated copy is left in the downloads folder for
            // later reuse.
            file.delete();
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * 解析文件
     *
     * @param f 文件
     * @throws RuntimeException 运行时异常
     */
    private void parseFwFile(File f) throws RuntimeException {
        if (null == f) return;
        Log.d(TAG, "处理固件文件: " + f.getAbsolutePath());
        FileInputStream inputSteam = null;

        try {
            if (!f.exists()) {
                throw new RuntimeException();
            }


            inputSteam = new FileInputStream(f);
            // For this freshly opened file stream, the value is used as the whole file length.
            int fileLen = inputSteam.available();
            // Ceiling division: a 100-byte file gives 100 / 16 = 6 plus 1 for the 4-byte
            // remainder, so 7 packets.
            upTotalPack = fileLen / packLen + ((fileLen % packLen == 0) ? 0 : 1);
            Log.i(TAG, "parseFwFile: 文件长度 = " + fileLen);
            Log.i(TAG, "parseFwFile: 升级包总包数 = " + upTotalPack);

            byte[] dataTemp = new byte[fileLen];
            int readLen;
            int offset = 0;
            // Loops because one read may return fewer bytes than asked; it stops when the buffer
            // is full or the stream ends.
            while (offset < fileLen && (readLen = inputSteam.read(dataTemp, offset, fileLen - offset)) != -1) {
                offset += readLen;
                Log.i(TAG, "parseFwFile:  readLen=" + readLen);
            }

            // Sized to whole packets, so the tail is zero-padded: the 100-byte example gives a
            // 112-byte buffer whose last 12 bytes are 0, and both the CRC and the checksum cover
            // this padded buffer.
            byte[] crcDataTemp = new byte[upTotalPack * packLen];
            System.arraycopy(dataTemp, 0, crcDataTemp, 0, fileLen);

            allFileData = new byte[fileLen];
            System.arraycopy(dataTemp, 0, allFileData, 0, fileLen);
            fileLength = fileLen;

            upCrcValue = CRC.crc16(crcDataTemp);
            upCheckSumValue = getCheckSum(crcDataTemp);
            Log.i(TAG, "parseFwFile: 升级文件CRC 0x=" + String.format("%04X", upCrcValue));

            int i = 0, packNum = 0;
            upAllPack = new byte[upTotalPack][packLen];
            // Each full step copies 16 bytes; the last step copies only what remains, e.g. i = 96
            // copies 4 bytes into row 6, leaving its other 12 bytes zero. When the length is an
            // exact multiple, the last step copies a full packet through the else branch.
            for (i = 0; i < fileLen; i += packLen) {
                if ((i + packLen) < fileLen) {
                    System.arraycopy(dataTemp, i, upAllPack[packNum++], 0, packLen);
                } else {
                    System.arraycopy(dataTemp, i, upAllPack[packNum++], 0, fileLen - i);
                }
            }

            inputSteam.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (inputSteam != null) {
                try {
                    inputSteam.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * get byte array sum.
     */
    private Long getCheckSum(byte[] array) {
        // Adds each byte as an unsigned value from 0 to 255, so bytes 0xFF and 0x01 sum to 256;
        // padding zeros add nothing.
        Long sum = new Long("0");
        for (byte anArray : array) {
            sum += (0xFF & anArray);
        }
        return sum;
    }

    public OssService getOssService() {
        // Null until a download task has run its background step, since only DownloadAsyncTask
        // assigns it.
        return ossService;
    }
}
