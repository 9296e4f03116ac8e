/*
 * Routes an upgrade-file download to one of three downloader helpers, chosen by which host string
 * the path contains, and then exposes that helper's parsed results. downloadFile records the
 * chosen helper in downloadType and passes it the current packLen. Each getter afterwards reads
 * the same field from that helper, or returns 0 or null while no helper has been chosen. Helpers
 * are created lazily once and reused across calls. The helpers fill their fields asynchronously,
 * so the results are meaningful only after the listener reports success.
 */
package com.calvadex.commonutils.utils.download;

import android.content.Context;
import android.text.TextUtils;

import com.calvadex.commonutils.utils.download.bf.BfUtils;
import com.calvadex.commonutils.utils.download.oss.OssUtils;
import com.calvadex.commonutils.utils.download.s3.S3Utils;

import java.io.File;

public class FileDownloadUtils {
    private Context myContext;
    private S3Utils s3Utils;
    private BfUtils bfUtils;
    private OssUtils ossUtils;
    /**
     * Stays 0 until a download is routed; 1, 2 and 3 select the helpers in the order downloadFile
     * checks them, and every getter reads from the helper this value selects.
     */
    private int downloadType;
    /**
     * Held here so that a value set before any download reaches whichever helper is chosen next.
     */
    private int  packLen = 16;//size of each split pack

    public FileDownloadUtils(){}
    public FileDownloadUtils(Context context){this.myContext= context;}

    public void downloadFile(String path, FileDownloadListener listener){

        if(TextUtils.isEmpty(path)){
            // An empty or null path fails at once without changing downloadType, so the getters
            // keep reporting the previously chosen helper.
            listener.onFailure("path = ");
        }else {
            // Matching is by substring anywhere in the path, tested in this order, so a path
            // containing more than one host string goes to the first match.
            if(path.contains("aliyuncs.com")){//oss
                downloadType = 1;
                if (ossUtils == null)ossUtils =  new OssUtils(myContext);
                // Pushed on every call so that an earlier setPackLen applies to the splitting of
                // this download.
                ossUtils.packLen = packLen;
                ossUtils.downloadFile(path,listener);
            }else if(path.contains("amazonaws.com")){
                downloadType = 2;
                if (s3Utils == null)s3Utils =  new S3Utils(myContext);
                s3Utils.packLen = packLen;
                s3Utils.downloadFile(path,listener);
            }else if(path.contains("static.besst.calvadex-service.com")){
                downloadType = 3;
                if (bfUtils == null)bfUtils =  new BfUtils(myContext);
                bfUtils.packLen = packLen;
                bfUtils.downloadFile(path,listener);
            }else {
                // An unmatched path also leaves downloadType and any earlier results untouched.
                listener.onFailure("unknown path : "+path);
            }
        }
    }

    //number of packs the downloaded file was split into
    public int upTotalPack() {
        if(downloadType == 1){
            return ossUtils.upTotalPack;
        }else if(downloadType == 2){
            return s3Utils.upTotalPack;
        }else if(downloadType == 3){
            return bfUtils.upTotalPack;
        }else {
            return 0;
        }
    }

    //size of each split pack
    public int packLen() {
        if(downloadType == 1){
            return ossUtils.packLen;
        }else if(downloadType == 2){
            return s3Utils.packLen;
        }else if(downloadType == 3){
            return bfUtils.packLen;
        }else {
            return 0;
        }
    }

    //size of each split pack
    public void setPackLen(int packLen) {

        // Stored here so it survives to the next downloadFile, and also written to the current
        // helper. There it only affects the helper's next parse; packs already built are not
        // re-split.
        this.packLen = packLen;
        if(downloadType == 1){
            ossUtils.packLen = packLen;
        }else if(downloadType == 2){
            s3Utils.packLen = packLen;
        }else if(downloadType == 3){
            bfUtils.packLen = packLen;
        }
    }
    /**
     * CRC of the downloaded upgrade file
     */
    public int upCrcValue() {
        if(downloadType == 1){
            return ossUtils.upCrcValue;
        }else if(downloadType == 2){
            return s3Utils.upCrcValue;
        }else if(downloadType == 3){
            return bfUtils.upCrcValue;
        }else {
            return 0;
        }
    }

    /**
     * Checksum of the downloaded upgrade file
     */
    public Long upCheckSumValue() {
        if(downloadType == 1){
            return ossUtils.upCheckSumValue;
        }else if(downloadType == 2){
            return s3Utils.upCheckSumValue;
        }else if(downloadType == 3){
            return bfUtils.upCheckSumValue;
        }else {
            // Returned as a boxed 0 so callers get a non-null value while no helper is chosen.
            return 0L;
        }

    }

    /**
     * File length
     */
    public int fileLength(){
        if(downloadType == 1){
            return ossUtils.fileLength;
        }else if(downloadType == 2){
            return s3Utils.fileLength;
        }else if(downloadType == 3){
            return bfUtils.fileLength;
        }else {
            return 0;
        }
    }

    /**
     * Content of each pack
     */
    public byte[][] upAllPack(){
        if(downloadType == 1){
            return ossUtils.upAllPack;
        }else if(downloadType == 2){
            return s3Utils.upAllPack;
        }else if(downloadType == 3){
            return bfUtils.upAllPack;
        }else {
            return null;
        }
    }

    /**
     * Whole content of the upgrade file
     */
    public byte[] allFileData(){
        if(downloadType == 1){
            return ossUtils.allFileData;
        }else if(downloadType == 2){
            return s3Utils.allFileData;
        }else if(downloadType == 3){
            return bfUtils.allFileData;
        }else {
            return null;
        }
    }

    /**
     * Local copy of the downloaded upgrade file
     */
    public File fwFile(){
        if(downloadType == 1){
            return ossUtils.fwFile;
        }else if(downloadType == 2){
            return s3Utils.fwFile;
        }else if(downloadType == 3){
            return bfUtils.fwFile;
        }else {
            return null;
        }
    }
}
