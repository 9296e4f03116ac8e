/*
 * Downloads one file over HTTP with OkHttp into the app's external downloads directory, then reads
 * it back and splits it into fixed-size packs with a CRC16 and a byte-sum checksum, storing all
 * results in public fields. downloadFile calls onStart, then a background AsyncTask runs download
 * followed by parseFwFile and reports onSuccess or onFailure on the main thread. download first
 * asks the server for the content length and reuses a same-named local file of equal size instead
 * of fetching again. Each parse overwrites the public fields, so read them after onSuccess.
 */
package com.calvadex.commonutils.utils.download.bf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.calvadex.commonutils.utils.download.FileDownloadListener;
import com.soltavex.support.ble.utils.CRC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BfUtils {

    private static final String TAG = "BfUtils";
    private Context context;
    private FileDownloadListener listener;
    public File fwFile;//upgrade file
    public byte[][] upAllPack;//upgrade content, one array per pack
    public byte[] allFileData;//whole content of the upgrade file
    public int fileLength;//upgrade file length
    public int upTotalPack;//number of packs the file was split into
    public int packLen = 16;//size of each split pack
    public int upCrcValue;//CRC16 of the upgrade file
    public Long upCheckSumValue;//checksum of the upgrade file
    /**
     * Set true by both constructors; when false, an existing local file is instead resumed from
     * its current length through a Range request.
     */
    private boolean isCheckFile;//compare with the remote size before downloading

    public BfUtils() {
        isCheckFile = true;
    }
    public BfUtils(Context context) {
        this.context = context;
        isCheckFile = true;
    }


    public void downloadFile(String filePath, FileDownloadListener listener){
        this.listener = listener;
        // onStart runs synchronously on the caller's thread, before the task is queued.
        listener.onStart();
        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask();
        downloadAsyncTask.execute(filePath);
    }

    /**
     * Maps a URL to the same local path that download writes to: the text after the last slash,
     * inside the external downloads directory. For a URL with no slash, lastIndexOf gives -1, so
     * the whole string becomes the name.
     */
    public File getFile(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadDir, fileName);
    }

    /**
     * Downloads and parses the file off the main thread
     */
    private class DownloadAsyncTask extends AsyncTask<String, Void, String> {
        public DownloadAsyncTask() {
            super();
        }
        @Override
        protected String doInBackground(String... url) {
            try {
                // Any exception from download or parseFwFile, including the RuntimeException both
                // throw on I/O errors, becomes a FAILURE result instead of escaping the task.
                fwFile = download(url[0]);
                parseFwFile(fwFile);
                return "SUCCESS";
            } catch (Exception e) {
                return "FAILURE";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this on the main thread, so listener callbacks may touch the UI.
            if ("SUCCESS".equals(result)) {
                listener.onSuccess();
            } else if("FAILURE".equals(result)){
                // The failure reason is not passed to the listener.
                listener.onFailure("");
            }
        }
    }

    /**
     * Downloads the url into the app's download directory and returns the local file
     */
    private File download(String downloadUrl){
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }

        // Same naming rule as getFile, so two URLs ending in the same file name share one local
        // file.
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        File savePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File saveFile = new File(savePath, fileName);
        long totalBytes = 0;
        if (isCheckFile) {// reuse the local file only when its size matches the remote one
            long contentLength;
            try {
                // A failed length query counts as 0, which never matches a file, so the file is
                // downloaded afresh.
                contentLength = getContentLength(downloadUrl);
            } catch (Exception e) {
                e.printStackTrace();
                contentLength = 0;
            }
            // Example: a 40000-byte local file is reused only if the server also reports 40000.
            // OkHttp reports -1 when no length is sent, which also forces a download.
            if (saveFile.exists() && contentLength != 0 && saveFile.length() == contentLength) {
                Log.d(TAG, "\u6587\u4ef6\u5df2\u5b58\u5728, \u76f4\u63a5\u8fd4\u56de: " + saveFile.getAbsolutePath());
                return saveFile;
            }
        } else {
            if (saveFile.exists()) {
                totalBytes = saveFile.length();
                Log.d(TAG, "\u6587\u4ef6\u5df2\u5b58\u5728, \u4e0d\u68c0\u67e5\u66f4\u65b0\u76f4\u63a5\u8fd4\u56de: " + saveFile.getAbsolutePath());
            }
        }

        InputStream is = null;
        RandomAccessFile savedFile = null;
        Response response;
        try {
            Log.d(TAG, "bf\u4e0b\u8f7d: " + downloadUrl);
            // With totalBytes 0 the header asks for the whole file; with a resumed length n it
            // asks for the bytes from n onward.
            Request request = new Request.Builder()
                    .addHeader("RANGE", "bytes=" + totalBytes + "-")
                    .url(downloadUrl)
                    .build();

            response = new OkHttpClient().newCall(request).execute();
            if (response != null) {
                // A non-successful status aborts before the local file is opened, so an earlier
                // copy stays as it was.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }
                is = response.body().byteStream();
                savedFile = new RandomAccessFile(saveFile, "rw");
                // setLength cuts off anything past totalBytes. With totalBytes 0 the file is
                // emptied first, so a shorter new download leaves no stale tail.
                savedFile.setLength(totalBytes);
                savedFile.seek(totalBytes); //skip the bytes already downloaded
                byte[] b = new byte[1024];
                int len;
                while ((len = is.read(b)) != -1) {
                    savedFile.write(b, 0, len);
                }
                response.body().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so the task turns it into FAILURE; the finally block still closes both
            // streams.
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (savedFile != null) {
                    savedFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saveFile;
    }


    /**
     * Sends a full GET only to read the declared body length, then closes the body unread. A
     * non-successful status gives 0.
     */
    private long getContentLength(String downloadUrl) throws IOException {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .addHeader("Accept-Encoding", "") //ask for the uncompressed length
                .build();
        Response response = client.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            long contentLength = response.body().contentLength();
            response.body().close();
            return contentLength;
        }
        if (response != null) {
            response.close();
        }
        return 0;
    }


    /**
     * Saves the input stream to a file
     */
    private File saveFile(InputStream input, File outputDir, String filename) {
        Log.d(TAG, "\u4fdd\u5b58\u6587\u4ef6\u5230\u672c\u5730: " + outputDir.getAbsolutePath() + filename);

        File file = new File(outputDir, filename);
        try {
            if (file.exists()) {
                file.delete();
            } else {
                boolean flag = file.createNewFile();
                Log.i(TAG, "uploadLogFile: \u521b\u5efa\u6587\u4ef6 flag" + flag);
            }
            BufferedInputStream bis = new BufferedInputStream(input);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = bis.read(buffer)) >= 0) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            bis.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private void parseFwFile(File fwFile) throws RuntimeException{
        // A null file, which download returns for an empty URL, leaves every result field as the
        // previous parse set it.
        if(fwFile == null){
            return;
        }
        Log.d(TAG, "\u5904\u7406\u56fa\u4ef6\u6587\u4ef6: " + fwFile.getAbsolutePath());
        FileInputStream input = null;// For reading binary data
        try {

            if (fwFile.exists()) {
                // read the upgrade file and split it into packs
                input = new FileInputStream(fwFile);
                // The byte count that available() reports is taken as the whole file length.
                int totalFileLen = input.available();//upgrade data length
                // Ceiling division: with 40 bytes and packLen 16, 40/16 = 2 and 40%16 = 8 is
                // nonzero, so there are 3 packs. An empty file gives 0 packs and empty arrays.
                int packCount = totalFileLen / packLen + (totalFileLen % packLen == 0 ? 0 : 1);
                upTotalPack = packCount;//total number of packs
                Log.i(TAG, "parseFwFile: \u62c6\u5305\u5927\u5c0f = " + packLen);
                Log.i(TAG, "parseFwFile: \u6587\u4ef6\u957f\u5ea6 = " + totalFileLen);
                Log.i(TAG, "parseFwFile: \u5347\u7ea7\u5305\u603b\u5305\u6570 = " + packCount);

                byte[] dataBytes = new byte[totalFileLen];
                int readLen;
                int offset = 0;
                // Loops because one read may return fewer bytes than asked for. It stops once
                // totalFileLen bytes are in or the stream ends.
                while (offset < totalFileLen && (readLen = input.read(dataBytes, offset, totalFileLen - offset)) != -1) {
                    Log.i(TAG, "parseFwFile:  readLen=" + readLen);
                    offset += readLen;
                }

                // The extra bytes stay zero: 40 bytes with packLen 16 give 48 bytes ending in 8
                // zeros, so the CRC and checksum cover whole packs.
                byte[] realDataBytes = new byte[packCount * packLen];// data padded to a whole number of packs
                System.arraycopy(dataBytes, 0, realDataBytes, 0, totalFileLen);

                byte[] allFileData = new byte[totalFileLen];
                System.arraycopy(dataBytes, 0, allFileData, 0, totalFileLen);
                this.allFileData = allFileData;

                fileLength = totalFileLen;
                // Computed over the padded array, so the CRC depends on packLen as well as on the
                // file content.
                upCrcValue = CRC.crc16(realDataBytes);
                upCheckSumValue = getCheckSum(realDataBytes);//byte sum of the padded data
                Log.i(TAG, "parseFwFile: \u5347\u7ea7\u6587\u4ef6CRC 0x=" + String.format("%04X", upCrcValue));

                byte[][] dataPacksBytes = new byte[packCount][packLen];
                int index = 0;
                // Traced for 40 bytes and packLen 16: i=0 and i=16 copy 16 bytes each; i=32 fails
                // 48<40 and copies the remaining 8.
                for (int i = 0; i < totalFileLen; i = i + packLen) {

                    // The strict < sends a full final pack to the else branch, e.g. i=16 with
                    // length 32, and that branch still copies exactly 16 bytes.
                    if (i + packLen < totalFileLen) {
                        System.arraycopy(dataBytes, i, dataPacksBytes[index++], 0, packLen);
                    } else {
                        System.arraycopy(dataBytes, i, dataPacksBytes[index++], 0, totalFileLen - i);
                    }
                }
                // Every inner array is packLen long, including the short last pack, whose tail
                // stays zero.
                upAllPack = dataPacksBytes;
                input.close();
            } else {
                // A missing file becomes a RuntimeException, which the task reports as FAILURE.
                throw new RuntimeException();
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Adds each byte as an unsigned value from 0 to 255, so bytes 0xFF and 0x01 sum to 256. The
     * zero padding leaves the sum unchanged.
     */
    private Long getCheckSum(byte[] dataByte) {
        Long sum = new Long("0");
        for (byte b : dataByte) {
            sum += b & 0x000000ff;
        }
        return sum;
    }

}
