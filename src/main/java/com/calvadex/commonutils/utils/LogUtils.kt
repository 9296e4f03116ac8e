/*
 * Wraps logcat output behind a switch and writes log lines into "log_data.log" under the app's
 * "RideLog" external files directory. getAdbLogCat rewrites that file in one pass from a list. The
 * other path is a session: initAdbLogCat opens writing and sets a start time, each saveAdbLogCat
 * call appends one line, and stopAdbLogCat ends writing. Both paths share the same file, and the
 * two private fields carry the session state between calls.
 */
package com.calvadex.commonutils.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.Calendar

/**
 * 日志工具类
 */

object LogUtils {
    const val isUploadLog=false//是否允许上传日志
    private val isLog= false
    var logsPath:String?=null
    private const val TAG = "LogUtils"
    /**
     * Each level logs under this object's TAG with the caller's tag prefixed, and only when isLog
     * is true; with isLog set to false, these methods emit nothing.
     */
    fun d(tag:String, message:String){
        if(isLog){
            Log.d(TAG,"$tag: $message")
        }
    }

    fun i(tag:String, message:String){
        if(isLog){
            Log.i(TAG,"$tag: $message")
        }
    }
    fun w(tag:String, message:String){
        if(isLog){
            Log.w(TAG,"$tag: $message")
        }
    }

    fun e(tag:String, message:String){
        if(isLog){
            Log.e(TAG,"$tag: $message")
        }
    }

    /**
     *  保存应用日志集合到本地并返回本地文件地址
     */
    fun getAdbLogCat(appContext: Context, list:ArrayList<String>): String? {
        try {
            // 将 日志集合保存到本地
            val context = appContext
            val externalFilesDir = context.getExternalFilesDir("RideLog")
            val file = File(externalFilesDir, "log_data.log")
            if (!file.exists()) {
                file.createNewFile()
            }
            // The file is truncated to zero length first, so only these lines remain in it.
            // "rwd" pushes content to storage on every write.
            val accessFile= RandomAccessFile(file, "rwd")
            accessFile.setLength(0)
            for(i in list.indices){
                // Each entry is written followed by " \r\n", matching the line format that
                // saveAdbLogCat appends.
                accessFile.write((list[i]+" \r\n").toByteArray())
            }
            accessFile.close()
            i(TAG,"保存日志集合到本地并返回本地文件地址 path："+file.path+",size："+file.length())
            return file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Set by initAdbLogCat and compared with each line's parsed timestamp in saveAdbLogCat.
     */
    private var startUploadDateTime:Long=0//用于记录开始上传日志的时间戳，在此之前的日志不保存
    private var uploadLogInWrite=false//用于实时保存上传给服务器的日志是否在保存状态
    /**
     *  初始化保存本地用于上传服务器的日志文件
     */
    fun initAdbLogCat(appContext: Context,time: Long): String? {
        try {
            uploadLogInWrite=true
            startUploadDateTime=System.currentTimeMillis()
            // A positive time overrides the current clock; zero or a negative value keeps "now" as
            // the start.
            if(time>0){
                startUploadDateTime=time
            }
            val context = appContext
            val externalFilesDir = context.getExternalFilesDir("RideLog")
            val file = File(externalFilesDir, "log_data.log")
            // An existing file is deleted and not recreated here. saveAdbLogCat creates it again
            // on its first write, so the size logged below reads 0.
            if (file.exists()) {
                file.delete()
            }else{
                file.createNewFile()
            }
            i(TAG,"初始化本地日志文件并返回本地文件地址 path："+file.path+",old size："+file.length())
            return file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     *  停止实施保存本地用于上传服务器的日志
     */
    fun stopAdbLogCat() {
        uploadLogInWrite=false
    }

    /**
     *  实时保存日志文件到本地（用于上传服务器）
     */
    fun saveAdbLogCat(appContext: Context, log:String): String? {
        if(!uploadLogInWrite){//不在保存状态，直接不在往下走
            return null
        }
        try {
            val nowTime = Calendar.getInstance()
            // Lines of 14 characters or fewer skip the time check and are always written.
            if(log.length>14){
                val substring = log.substring(0, 14)//获取日志中的时间标识 举例：05-20 15:48:10.931
                val year = nowTime[Calendar.YEAR]
                // With a line like the one above, the first 14 characters "05-20 15:48:10" get the
                // current year prefixed, so they fit the pattern handed to CalendarUtils.date2ms.
                val dateStr = "$year-$substring"
                val date = CalendarUtils.date2ms(dateStr,"yyyy-MM-dd HH:mm:ss")
                if(date < startUploadDateTime){//不符合在此之前的日志步骤保存
                    return null
                }
            }
            val context = appContext
            val externalFilesDir = context.getExternalFilesDir("RideLog")
            val file = File(externalFilesDir, "log_data.log")
            if (!file.exists()) {
                file.createNewFile()
            }
            // The java.nio Files API requires API 26. APPEND alone does not create a missing file,
            // which is why the file is created just above; older devices append through
            // FileOutputStream in append mode.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Files.write(file.toPath(), (log+" \r\n").toByteArray(),StandardOpenOption.APPEND)
            }else{
                val br = BufferedWriter(OutputStreamWriter(
                    FileOutputStream(
                        file, true
                    )
                ))
                br.write(log+" \r\n")
                br.close()
            }
            // A path means the line was written, and null means it was skipped because writing is
            // off or the line predates the start.
            return file.path
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }
}
