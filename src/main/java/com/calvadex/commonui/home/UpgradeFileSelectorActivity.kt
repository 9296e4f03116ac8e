/*
 * Lets the user pick a .bin file from external storage and hands it back to the activity that
 * started this screen. Once location and storage permissions are granted, a background thread
 * walks the external storage tree recursively. It appends every .bin file to the shared list and
 * pushes that list to the adapter on the UI thread as each match is found. The swipe-refresh
 * spinner shows during the scan and is hidden when the scan ends or permission is denied. Pulling
 * to refresh clears the results and repeats the request and scan, and tapping a row returns that
 * bean with RESULT_OK.
 */
package com.calvadex.commonui.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.FileSelectorBean
import com.calvadex.commonutils.utils.Kit
import com.permissionx.guolindev.PermissionX
import java.io.File
import java.io.Serializable

/**
 * 文件选择器
 */
class UpgradeFileSelectorActivity : BaseActivity() {

    /**
     * Lateinit, so it must be assigned in initView before the listeners or the scan touch it, or
     * access throws.
     */
    private lateinit var adapter:UpgradeFileAdapter
    /**
     * Written by the scan thread, cleared by the refresh listener, and passed as the same object
     * to the adapter on each match.
     */
    private var list= arrayListOf<FileSelectorBean>()

    companion object{

        private const val TAG = "UpgradeFileSelectorActivity"

        // The caller gets the result in onActivityResult under requestCode; a RESULT_OK intent
        // carries the chosen bean under "fileBean".
        fun start(context: Activity, requestCode: Int) {
            val intent = Intent(context, UpgradeFileSelectorActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun setLayoutViewId(): Int =R.layout.activity_upgrade_file_selector

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.select_file)
        findViewById<RecyclerView>(R.id.file_selector_list).layoutManager = LinearLayoutManager(this)
        adapter= UpgradeFileAdapter()
        findViewById<RecyclerView>(R.id.file_selector_list).adapter=adapter

        // Turned on here so the spinner shows during the first scan; getFileData turns it off when
        // the scan finishes or permission is refused.
        findViewById<SwipeRefreshLayout>(R.id.file_selector_swipe).isRefreshing = true
    }

    override fun initData() {
        getFileData()
    }

    /**
     * All four permissions must be granted; if any is denied, the scan is skipped and an error
     * toast is shown.
     */
    private fun getFileData() {
        // permissionx 申请权限
        PermissionX.init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .request { allGranted, grantedList, deniedList -> //所有申请的权限是否全都授权
                if (allGranted) {
                    // The tree walk runs off the main thread, and only view updates are posted
                    // back with runOnUiThread.
                    Thread {
                        val path: String = Environment.getExternalStorageDirectory().toString()
                        fileSearch(path)
                        runOnUiThread {
                            findViewById<SwipeRefreshLayout>(R.id.file_selector_swipe).isRefreshing = false
                        }
                    }.start()

                } else {
                    findViewById<SwipeRefreshLayout>(R.id.file_selector_swipe).isRefreshing = false
                    Kit.showErrorToast(R.string.hint_denied_permission)
                }
            }
    }
    /**
     * Depth-first: each subdirectory is fully searched before its later siblings, so matches reach
     * the list in that order.
     */
    fun fileSearch(path: String) {
        try {
            val file = File(path)
            if (file.exists() && file.isDirectory) {
                // listFiles gives null for a directory that cannot be read, and such a directory
                // is skipped.
                val files: Array<File>? = file.listFiles()
                if (files != null) {
                    for (value in files) {
                        if(value.isDirectory){
                            Log.i("fileSearch", "000000-----" + value.path)
                            fileSearch(value.absolutePath)
                        }else{
                            // The match is case-sensitive, so update.bin is added but UPDATE.BIN
                            // is not.
                            if (value.name.endsWith(".bin")) { //注意后缀名称
                                list.add(FileSelectorBean(value.name,value.absolutePath))
                                runOnUiThread {
                                    // The whole list is posted after every match, so rows appear
                                    // while the scan is still running.
                                    adapter.setList(list)
                                }

                                Log.i("fileSearch", "-----name----" + value.name+"---path---"+value.absolutePath+"---listSize---"+list.size)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The catch is inside each recursive call, so an error ends only the current
            // directory's loop and the parent continues with its next entry.
            e.printStackTrace()
        }
    }

    override fun initSubscribe() {

    }

    override fun initListener() {

        findViewById<SwipeRefreshLayout>(R.id.file_selector_swipe).setOnRefreshListener{
            // Both the local list and the adapter's data are emptied before rescanning, so earlier
            // results are not listed twice.
            list.clear()
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            initData()
        }

        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as FileSelectorBean
            val intent= Intent()
            // The bean goes in as Serializable under "fileBean", and the caller must read it back
            // with that same key.
            intent.putExtra("fileBean",item as Serializable)
            setResult(RESULT_OK,intent)
            finish()
        }
    }


}
