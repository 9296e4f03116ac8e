/*
 * Shows the users a device is shared with and lets the owner add or delete shares. The device
 * arrives as a serialized extra that start sets and init reads. Its mac feeds the list request and
 * its id feeds the share request. Each action goes through DeviceViewModel, whose three LiveData
 * results are observed in initSubscribe: a list result fills the adapter and stops the refresh
 * spinner, a share success reloads the list, and a delete success removes the long-pressed row
 * locally. initListener and initSubscribe use the lateinit adapter, so initView must run before
 * them.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.ModifyDialog
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.ShareDeviceBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import kotlinx.android.synthetic.main.activity_device_sharing.*

class DeviceSharingActivity : BaseActivity() {
    companion object {
        private const val TAG = "DeviceSharingActivity"
        /**
         * The extra key "deviceBean" must match the one read back in init, or the activity opens
         * with no device.
         */
        fun start(context: Context, deviceBean: DeviceBean) {
            val intent = Intent(context, DeviceSharingActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    // Built on first use with ViewModelFactory, so requests and observers share one instance for
    // this activity.
    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }
    private lateinit var adapter: DeviceSharingAdapter
    // Holds the row chosen by the last long press; the delete observer removes this object, so it
    // must be set before any delete result arrives.
    private lateinit var shareDeviceBean: ShareDeviceBean
    private var deviceBean: DeviceBean? = null

    override fun setLayoutViewId(): Int {
        return R.layout.activity_device_sharing
    }

    override fun init() {
        // Stays null if the extra is missing, and later requests then send empty strings for mac
        // and id.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.device_sharing)
        baseMenuView.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.add_white)

        sharing_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = DeviceSharingAdapter()
        sharing_list.adapter = adapter
        // The spinner stays on until the first list result arrives, because only that observer
        // clears it.
        sharing_swipe.isRefreshing = true
    }

    override fun initData() {
        // Runs at start, on pull-to-refresh and after a successful share, and each time it
        // refetches the whole list.
        deviceViewModel.getShareList(deviceBean?.mac ?: "")
    }

    override fun initListener() {
        sharing_swipe.setOnRefreshListener {
            initData()
        }
        baseMenuView.setOnClickListener {
            val dialog = ModifyDialog(this)
            dialog.setTitleTv(getString(R.string.add_sharing))
            dialog.setHint(getString(R.string.device_sharing_hint))
            dialog.setBtnTv(getString(R.string.sharing))
            dialog.setInputType(0)
            dialog.setOnConfirmListener(object : ModifyDialog.OnConfirmListener {
                override fun onConfirm(content: String) {
                    // Refuses to share with the signed-in account; a null stored account is
                    // compared as an empty string.
                    if (content == SpUtils.getStringNotSp("account") ?: "") {
                        Kit.showErrorToast(R.string.not_share_to_myself)
                        return
                    }
                    val uid = SpUtils.getStringSp("sp_uid") ?: ""
                    deviceViewModel.shareDevice(deviceBean?.id ?: "", content, "2", "0", "0", "1", uid)
                }

                override fun onClose() {}
            })
            dialog.show()
        }
        adapter.setOnItemLongClickListener { _, _, position ->
            shareDeviceBean = adapter.getItem(position)
            val dialog = PromptDialog(this)
            dialog.isShowCancel(true)
            dialog.setTitle(getString(R.string.hint))
            dialog.setContent(getString(R.string.delete_share_hint))
            dialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onConfirm() {
                    deviceViewModel.deleteShare(shareDeviceBean.id ?: "")
                }

                override fun onCancel() {}
            })
            dialog.show()
            // Returning true consumes the long press.
            true
        }
    }

    override fun initSubscribe() {
        deviceViewModel.getShareListResult.observe(this, androidx.lifecycle.Observer {
            it?.run {
                // Refreshing stops on both error and success, so a failed load does not leave the
                // spinner running.
                sharing_swipe.isRefreshing = false
                this.error?.run { Kit.showErrorToast(this) }
                this.success?.run { adapter.setList(this) }
            }
        })
        deviceViewModel.shareDeviceResult.observe(this, Observer {
            it?.run {
                this.error?.run { Kit.showErrorToast(this) }
                this.success?.run {
                    Kit.showSuccessToast(R.string.successful_operation)
                    initData()
                }
            }
        })
        deviceViewModel.deleteShareResult.observe(this, Observer {
            it?.run {
                this.error?.run { Kit.showErrorToast(this) }
                this.success?.run {
                    Kit.showSuccessToast(R.string.successfully_deleted)
                    // Removes the row locally instead of refetching the list.
                    adapter.remove(shareDeviceBean)
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }
}
