/*
 * Downloads a firmware file from S3 into the app's external Downloads directory and splits it into
 * fixed-size packs. downloadFile calls the listener's onStart, then starts an AsyncTask. On a
 * background thread the task builds the S3 client, fetches or reuses the local file, and parses
 * it. onPostExecute then reports success or failure on the main thread. Parsing fills fwFile,
 * allFileData, fileLength, upTotalPack, upCrcValue, upCheckSumValue and upAllPack, which callers
 * should read after onSuccess. Only the Context constructor supports downloading, because the
 * target directory comes from the Context.
 */
package com.calvadex.commonutils.utils.download.s3;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.calvadex.commonutils.utils.Configuration;
import com.calvadex.commonutils.utils.download.FileDownloadListener;
import com.soltavex.support.ble.utils.CRC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * desc   : 下载文件
 */
public class S3Utils {


    private static final String TAG = "S3Utils";
    /**
     * The background task creates this on each download, so it stays null until a download has
     * started.
     */
    private S3Service s3Service;
    private FileDownloadListener listener;
    public File fwFile;
    private Context context;

    /**
     * 是否检查文件，true:检查 false:不检查
     */
    private boolean isCheckFile = true;


    public S3Utils(Context context) {
        this.context = context;
        isCheckFile = true;
    }



    public S3Utils() {
        isCheckFile = true;
    }


    /**
     * The listener is kept in a field for onPostExecute, so a second call replaces the listener
     * that any earlier task still running will notify.
     */
    public void downloadFile(String url, FileDownloadListener listener) {
        this.listener = listener;
        listener.onStart();
        new DownloadAsyncTask().execute(url);
    }

    public File getFile(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        File filesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(filesDir, fileName);

    }

    /**
     * init S3
     * @param s3KeyID
     * @param s3KeySecret
     * @return
     */
    private S3Service initS3Service(String s3KeyID, String s3KeySecret) {
        String region = "eu-central-1";
        Log.e(TAG, "s3KeyID => " + s3KeyID);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectionTimeout(1000 * 60);
        clientConfiguration.setSocketTimeout(1000 * 60);
        clientConfiguration.setMaxConnections(5);
        clientConfiguration.setMaxErrorRetry(2);
        AmazonS3Client s3 =
                new AmazonS3Client(new BasicAWSCredentials(s3KeyID, s3KeySecret),
                        Region.getRegion(region),
                        clientConfiguration);
        return new S3Service(s3);
    }


    /**
     * 下载文件
     * @param fileUrl
     */
    private File download(String fileUrl) {

        if (TextUtils.isEmpty(fileUrl)) {
            return null;
        }

        File file = null;
        File dirFile;
        //获取文件名
        String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        //获取目标文件目录
        dirFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        //构造目标文件
        file = new File(dirFile, fileName);

        // Stays 0 when the metadata call fails, which makes the cache check below fail and forces
        // a fresh download.
        long contentLength = 0;
        //是否检查文件
        if (isCheckFile) {
            try {
                // The object key is only the URL's last path segment; for example, a URL ending in
                // /fw_v2.bin looks up key fw_v2.bin, and the rest of the URL is ignored.
                ObjectMetadata fileInfo = s3Service.getFileInfo(fileName, "calvadex-go-en-app");
                contentLength = fileInfo.getContentLength();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //目标文件存在且非空,对比两个文件，一致证明文件存在
            if (file.exists() && contentLength != 0 && file.length() == contentLength) {
                Log.d(TAG, "文件已存在, 直接返回: " + file.getAbsolutePath());
                return file;
            }
        } else {
            //不检查文件更新
            if (file.exists()) {
                Log.d(TAG, "文件已存在, 不检查更新直接返回: " + file.getAbsolutePath());
                return file;
            }
        }



        try {
            //下载文件
            Log.d(TAG, "s3下载: " + fileUrl);
            S3Object s3Object = s3Service.syncDownload(fileName, "calvadex-go-en-app");

            return saveFile(s3Object.getObjectContent(), dirFile, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private File saveFile(InputStream inputStream, File dirFile, String fileName)  {

        Log.d(TAG, "保存文件到本地: " + dirFile.getAbsolutePath()  + fileName);
        File file = new File(dirFile, fileName);


        try {

            // An existing file is deleted and a missing one is created; either way the
            // FileOutputStream below creates or truncates it, so the copy starts from an empty
            // file.
            if (file.exists()) {
                file.delete();
            } else {
                boolean b = file.createNewFile();
                Log.i(TAG, "uploadLogFile: 创建文件 flag" + b);
            }

            try (BufferedInputStream st = new BufferedInputStream(inputStream);
                 FileOutputStream stOut = new FileOutputStream(file)) {

                byte[] buffer = new byte[1024 * 8];
                int len = 0;
                while ((len = st.read(buffer)) >= 0) {
                    stOut.write(buffer, 0, len);
                }
                stOut.close();
                st.close();
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            throw new RuntimeException(e);
        }

        return file;

    }

    private class DownloadAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                s3Service = initS3Service(Configuration.S3_ACCESS_KEY, Configuration.S3_SECRET_KEY);
                fwFile = download(strings[0]);
                parseFwFile(fwFile);
                return "SUCCESS";
            } catch (Exception e) {
                return "FAILURE";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread, so listeners may touch the UI; the failure message passed
            // is an empty string.
            if ("SUCCESS".equals(result)) {
                listener.onSuccess();
            } else if ("FAILURE".equals(result)) {
                listener.onFailure("");
            }
        }

    }

    public S3Service getOssService() {
        return s3Service;
    }

    /**
     * Bytes per pack. Changing it changes upTotalPack, the zero padding and the row length of
     * upAllPack on the next parse.
     */
    public int packLen = 16;
    /**
     * 所有文件数据
     */
    public byte[] allFileData;
    /**
     * 文件长度
     */
    public int fileLength;
    /**
     * 升级包总包数
     */
    public int upTotalPack;
    /**
     * 升级校验码
     */
    public int upCrcValue;
    /**
     * 升级所用校验码
     */
    public Long upCheckSumValue;
    /**
     * 拆包的数据,二维数组
     */
    public byte[][] upAllPack;


    private void parseFwFile(File file) throws RuntimeException {

        if (file == null) {
            return;
        }

        Log.d(TAG, "处理固件文件: " + file.getAbsolutePath());

        try {
            //如果文件不存在，则抛出异常
            if (!file.exists()) {
                throw new RuntimeException();
            }

            FileInputStream in = new FileInputStream(file);

            // available() is taken as the whole file length, and the read loop below fills that
            // many bytes or stops early at end of file.
            int inLen = in.available();

            //拆包大小和总包数
            upTotalPack = inLen / packLen + (inLen % packLen == 0 ? 0 : 1);
            // The pack count rounds up: a 40-byte file with 16-byte packs gives 40 / 16 = 2, plus
            // 1 for the 8-byte remainder, so 3 packs. An empty file gives 0 packs.
            Log.i(TAG, "parseFwFile: 拆包大小 = " + packLen);
            Log.i(TAG, "parseFwFile: 文件长度 = " + inLen);
            Log.i(TAG, "parseFwFile: 升级包总包数 = " + upTotalPack);

            byte[] tempData = new byte[inLen];

            int readLen;
            int offset = 0;
            while (offset < inLen && (readLen = in.read(tempData, offset, inLen - offset)) != -1) {
                offset += readLen;
                Log.i(TAG, "parseFwFile:  readLen=" + readLen);
            }

            // temp is zero-padded to a whole number of packs, 48 bytes in the 40-byte example. The
            // CRC and the checksum are both computed over this padded buffer, not the raw 40
            // bytes, while allFileData keeps the unpadded bytes.
            byte[] temp = new byte[packLen * upTotalPack];
            System.arraycopy(tempData, 0, temp, 0, inLen);
            allFileData = new byte[inLen];
            System.arraycopy(tempData, 0, allFileData, 0, inLen);
            fileLength = inLen;
            upCrcValue = CRC.crc16(temp);
            upCheckSumValue = getCheckSum(temp);
            Log.i(TAG, "parseFwFile: 升级文件CRC 0x=" + String.format("%04X", upCrcValue));

            // Each row starts zeroed, so the last pack holds the remaining bytes followed by
            // zeros. In the example, pack 2 gets bytes 32 to 39 and keeps 8 zero bytes.
            upAllPack = new byte[upTotalPack][packLen];
            int k = 0;
            for (int i = 0; i < inLen; i += packLen) {
                // When i + packLen equals inLen exactly, the else branch copies tempData.length -
                // i bytes, which is again one full pack.
                if (i + packLen < inLen) {
                    System.arraycopy(tempData, i, upAllPack[k++], 0, packLen);
                } else {
                    System.arraycopy(tempData, i, upAllPack[k++], 0, tempData.length - i);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * 获取校验和
     */
    private Long getCheckSum(byte[] bytes) {
        Long sum = new Long("0");
        int num;
        for (byte aByte : bytes) {
            // Masking with 0xff treats each byte as unsigned 0 to 255, so a byte 0xFF adds 255,
            // not -1.
            num = aByte & 0xff;
            sum += num;
        }
        return sum;
    }
}
