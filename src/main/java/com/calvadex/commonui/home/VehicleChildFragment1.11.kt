package com.calvadex.commonui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.home.viewmodel.CableLockViewModel
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.AuxiliaryLocationUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.commonutils.viewmodel.NavigationMapUpdateViewModel
import com.calvadex.map.utils.RideLocationUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class VehicleChildFragment1 : BaseFragment(),
    RealTimeProcess.RealtimeProcessListener {
    companion object

    internal var deviceBean: DeviceBean? = null

    /**
     * Each view model is built on first access and belongs to this fragment instance.
     */
    private val deviceViewModelDelegate = lazy { DeviceViewModel() }
    private val scooterViewModelDelegate = lazy { ScooterViewModel() }
    private val cableLockViewModelDelegate = lazy { CableLockViewModel() }
    private val personalViewModelDelegate = lazy { PersonalViewModel() }
    private val naviMapViewModelDelegate = lazy { NavigationMapUpdateViewModel() }
    /**
     * Bound to the main looper so delayed work runs on the UI thread.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper())

    private val cableLockViewModel: CableLockViewModel
        get() = cableLockViewModelDelegate.value
    private val personalViewModel
        get() = personalViewModelDelegate.value
    private val naviMapViewModel
        get() = naviMapViewModelDelegate.value
    internal val deviceViewModel: DeviceViewModel
        get() = deviceViewModelDelegate.value

    internal val scooterViewModel
        get() = scooterViewModelDelegate.value
    private fun setUnlockBtn(isUnlock: Boolean) {
        if (isUnlock) {
            requireView().findViewById<ImageView>(R.id.standby_img)?.setImageResource(R.drawable.standby_press)
            requireView().findViewById<TextView>(R.id.standby_tv)?.text = getString(R.string.boot_up)
        } else {
            requireView().findViewById<ImageView>(R.id.standby_img)?.setImageResource(R.drawable.standby)
            requireView().findViewById<TextView>(R.id.standby_tv)?.text = getString(R.string.shutdown_str)
        }
    }

    private fun setStatus() {
        if (DeviceManager.typeIsConnect(deviceBean)) {
            requireView().findViewById<TextView>(R.id.connect_tv)?.text = getString(R.string.already_connected)
            requireView().findViewById<ImageView>(R.id.ble_img)?.setImageResource(R.drawable.ble_press)
            requireView().findViewById<ImageView>(R.id.vehicle_img)?.let {
                val options = RequestOptions()
                    .placeholder(R.drawable.default_device_press) // 默认图片
                    .error(R.drawable.default_device_press) // 错误图片

                // An empty icon loads the local drawable instead of a URL. Placeholder and error
                // use that same drawable, so a failed load looks like the default device.
                Glide.with(requireContext())
                    .load(if (TextUtils.isEmpty(deviceBean?.icon)) R.drawable.default_device_press else deviceBean?.icon)
                    .apply(options)
                    .into(it)
            }


        } else {
            requireView().findViewById<TextView>(R.id.connect_tv)?.text = getString(R.string.not_connected)
            requireView().findViewById<ImageView>(R.id.ble_img)?.setImageResource(R.drawable.ble)
            requireView().findViewById<ImageView>(R.id.vehicle_img)?.let {
                val options = RequestOptions()
                    .placeholder(R.drawable.default_device) // 默认图片
                    .error(R.drawable.default_device) // 错误图片

                Glide.with(requireContext())
                    .load(if (TextUtils.isEmpty(deviceBean?.icon)) R.drawable.default_device else deviceBean?.icon)
                    .apply(options)
                    .into(it)
            }
        }
        // Ride data is refreshed after either connection branch.
        setRideData()
    }

    override fun onNewStdoutListener(stdout: String?) {
        // Output is saved only while the fragment is attached. Without a context the line is
        // dropped.
        stdout?.let { context?.let { it1 -> LogUtils.saveAdbLogCat(it1, it) } }
    }

    override fun onProcessFinish() {
        LogUtils.i("VehicleChildFragment1", "onProcessFinish")
    }

    override fun onNewStderrListener(stderr: String?) {

    }

    internal fun handleReportTargetData() {
    }

    inner class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored.
            intent.action?.let { action ->
                when (action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        AuxiliaryLocationUtils.setScreenOn(false)
                        // Screen-off releases the wake lock, but screen-on and user-present only
                        // set the flag back and do not reacquire it.
                        AuxiliaryLocationUtils.releaseWakeLock()
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  锁屏 ")
                    }

                    Intent.ACTION_SCREEN_ON -> {
                        AuxiliaryLocationUtils.setScreenOn(true)
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  开屏 ")
                    }

                    Intent.ACTION_USER_PRESENT -> {
                        AuxiliaryLocationUtils.setScreenOn(true)
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  解锁 ")
                    }

                    "location_alarm_action" -> {
                        LogUtils.i("AuxiliaryLocationUtils", "------------------------  收到了辅助定位广播 ")
                        // The receiver is an inner class and reads the fragment's current
                        // deviceBean each time a broadcast arrives. With no device set, the
                        // broadcast does nothing.
                        deviceBean?.let {
                            // A null mac still produces a key, so every device without a mac
                            // shares one ride-status entry.
                            val spRideStatusKey = "${it.mac ?: ""}_ride_status"
                            val status = SpUtils.getStringNotSp(spRideStatusKey)
                            // While riding, restart the location updates after a short pause
                            if (DeviceManager.typeIsConnect(it) && status == "1") {
                                RideLocationUtils.stopLocation()
                                // The restart runs on the main looper after 1000 ms. The posted
                                // runnable is never removed, so it still fires if the fragment
                                // goes away in that second.
                                handler.postDelayed({ RideLocationUtils.startLocation() }, 1000L)

                            }

                        }

                    }
                }
            }
        }
    }
}
