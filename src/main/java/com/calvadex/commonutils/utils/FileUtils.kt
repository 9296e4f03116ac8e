/*
 * Recursively collects files whose names end with given suffixes, and packs a file or folder into
 * a ZIP archive beside it. fileSearch walks a directory tree depth-first and appends matches into
 * the caller's list, which it also returns. zipFolder opens the output stream and hands it to
 * ZipFiles, which recurses through the source. ZipFiles builds every entry name relative to the
 * source's parent, so the archive root is the source itself.
 */
package com.calvadex.commonutils.utils

import android.util.Log
import com.calvadex.commonutils.network.bean.FileSelectorBean
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {
    const val TAG = "FileUtils"

    /**
     *  本地搜索
     *
     * @param suffix 搜索的后缀列表
     */
    fun fileSearch(path:String,list: ArrayList<FileSelectorBean>,vararg suffix: String):ArrayList<FileSelectorBean> {
            try {
                // With no suffixes nothing is scanned, and the list comes back unchanged.
                if (suffix.isNotEmpty()) {
                    val file = File(path)
                    if (file.exists() && file.isDirectory) {
                        val files = file.listFiles()
                        if(files != null){
                            for (i in files.indices){
                                if(files[i].isDirectory){
                                    Log.i(TAG,"000000-----"+files[i].path)
                                    // The recursive call appends into the same list, so its return
                                    // value can be ignored.
                                    fileSearch(files[i].absolutePath,list,*suffix)
                                }else{
                                    for(j in suffix.indices){
                                        // Matching is a case-sensitive endsWith on the bare name,
                                        // so a suffix without a dot matches any name ending in
                                        // those characters.
                                        if(files[i].name.endsWith(suffix[j])){
                                            list.add(FileSelectorBean(files[i].name,files[i].absolutePath))
                                            Log.i(TAG,"-----name----"+files[i].name+"---path---"+files[i].absolutePath+"---listSize---"+list.size)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception stops the walk, but entries added before it stay in the list.
                e.printStackTrace()
            }
        return list
    }

    /**
     * 将文件打包并返回对应的地址
     * @param srcFileString 需要添加到压缩包中的文件/文件夹
     * @return 返回最终的压缩包地址
     */
    fun zipFolder(srcFileString: String): String {
        //创建ZIP
        var zipFile = srcFileString + ".zip";
        var outZip: ZipOutputStream? = null;
        // Stays empty unless archiving and closing both succeed, so callers get "" on failure.
        var returnFilePath: String = "";
        try {
            val zipFile2 = File(zipFile);
            zipFile2.createNewFile();
            // Opening a FileOutputStream truncates an existing archive of the same name, so an
            // earlier zip is overwritten.
            outZip = ZipOutputStream(FileOutputStream(zipFile2));
            //创建文件
            val file = File(srcFileString);
            //压缩
            ZipFiles(file.parent + File.separator, file.name, outZip);
            //完成和关闭
            outZip?.finish();
            outZip?.close();
            returnFilePath = zipFile2.path;
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return returnFilePath;
    }

    /**
     * 压缩文件和文件夹
     *
     * @param folderString
     * @param fileString
     * @param zipOutputSteam
     */
    private fun ZipFiles(folderString:String, fileString:String, zipOutputSteam:ZipOutputStream?) {
        if (zipOutputSteam == null)
            return

        try {
            // folderString ends with a separator and fileString is the path below it, which
            // doubles as the entry name; e.g. "/sdcard/logs" gives folder "/sdcard/" and name
            // "logs", and children become "logs/a.txt".
            val file = File(folderString + fileString)
            if (file.isFile()) {
                val zipEntry = ZipEntry(fileString)
                FileInputStream(file).use { inputStream ->
                    zipOutputSteam.putNextEntry(zipEntry)

                    val buffer = ByteArray(4096)
                    var len = 0
                    // read returns -1 at end of stream, and otherwise the count of bytes it
                    // filled, which is all that gets written.
                    while ((inputStream.read(buffer)).also { len = it } != -1) {
                        zipOutputSteam.write(buffer, 0, len)
                    }
                }
                zipOutputSteam.closeEntry()

            } else {
                val fileList = file.list()
                //需要特别注意的是，如果是空文件夹的处理
                if (fileList.size <= 0) {
                    // A trailing separator marks a directory entry, so an empty folder still
                    // appears in the archive.
                    val zipEntry = ZipEntry(fileString+File.separator)
                    zipOutputSteam.putNextEntry(zipEntry)
                    zipOutputSteam.closeEntry()
                }
                //遍历文件夹
                for (i in 0 until fileList.size) {
                    // folderString stays fixed while the relative name grows, keeping entry paths
                    // rooted at the source's name.
                    ZipFiles(folderString, fileString+"/"+fileList[i], zipOutputSteam)

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Rethrown so that zipFolder's catch ends the whole archive and it returns "".
            throw e
        }
    }
}
