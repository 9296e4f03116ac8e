/*
 * Lets the user pick a firmware upgrade type and a local file, then starts
 * FirmwareUpgradeNewActivity with the matching version entry. start passes a device and a
 * VersionInfoBean list as extras, which init reads. SelectTypeActivity (request 1000) returns a
 * type index, and UpgradeFileSelectorActivity (request 1001) returns a FileSelectorBean. The same
 * index picks the label from typeArray and the bean from dataList, and the next button checks both
 * text fields before handing the bean on.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.FileSelectorBean
import com.calvadex.commonutils.utils.Kit

import kotlinx.android.synthetic.main.activity_manual_upgrade.*

class ManualUpgradeActivity : BaseActivity() {

    // May be null and is passed through unchanged to the upgrade screen.
    private var deviceBean: DeviceBean? = null
    // Selected type index. It defaults to 0 and is sent to SelectTypeActivity as the current
    // choice.
    private var type = 0

    // Loaded in initData, before any result can index it in onActivityResult.
    private lateinit var typeArray: Array<String>
    private val dataList = ArrayList<VersionInfoBean>()
    private var fileSelectorBean: FileSelectorBean? = null

    override fun setLayoutViewId(): Int {
        return R.layout.activity_manual_upgrade
    }

    override fun init() {
        // A missing list leaves dataList empty, so the next button then shows the select-type
        // error.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        val list =
            intent.getSerializableExtra("list") as ArrayList<VersionInfoBean>?
        list?.let { dataList.addAll(it) }
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.manual_upgrade)
    }

    override fun initData() {
        typeArray = resources.getStringArray(R.array.new_firmware_types)
    }

    override fun initSubscribe() {

    }

    override fun initListener() {
        type_layout.setOnClickListener {
            SelectTypeActivity.start(this, 1000, type)
        }
        file_layout.setOnClickListener {
            UpgradeFileSelectorActivity.start(this, 1001)
        }
        btn_next.setOnClickListener {
            val typeName = type_tv.text.toString()
            val path = file_tv.text.toString()
            // Checks run in order: an empty type label shows its error first, then an empty file
            // name shows its error.
            when {
                TextUtils.isEmpty(typeName) -> {
                    Kit.showErrorToast(R.string.please_select_an_upgrade_type)
                }
                TextUtils.isEmpty(path) -> {
                    Kit.showErrorToast(R.string.please_select_an_upgrade_file)
                }
                else -> {
                    // A list with fewer entries than the chosen index gives no bean, so an error is shown.
                    val upgradeBean = dataList.getOrNull(type)
                    if (upgradeBean == null) {
                        Kit.showErrorToast(R.string.please_select_an_upgrade_type)
                        return@setOnClickListener
                    }
                    // Example: the user chose type 2 and a file, so dataList[2] gets that file's
                    // path. If no file bean exists, the path is the empty string.
                    upgradeBean.manualUpgradePath = fileSelectorBean?.filePath ?: ""

                    FirmwareUpgradeNewActivity.start(this, deviceBean, upgradeBean)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            1000 -> {
                if (resultCode == RESULT_OK && null != data) {
                    // The returned index both labels the choice here and later picks the bean from
                    // dataList.
                    type = data.getIntExtra("type", 0)
                    type_tv.text = typeArray[type]
                }
            }
            1001 -> {
                if(resultCode == RESULT_OK && null != data){
                    // The file name is shown, and the bean is kept so its filePath can be used
                    // when moving on.
                    fileSelectorBean = data.getSerializableExtra("fileBean") as FileSelectorBean
                    file_tv.text = fileSelectorBean?.fileName ?: ""
                }
            }
        }

    }

    companion object {
        private const val TAG = "ManualUpgradeActivity"

        fun start(context: Context, deviceBean: DeviceBean?, list: ArrayList<VersionInfoBean>) {
            val intent = Intent(context, ManualUpgradeActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            intent.putExtra("list", list)
            context.startActivity(intent)
        }
    }
}
