package com.calvadex.map.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.calvadex.commonutils.utils.LogUtils
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Location from the platform LocationManager (GPS and network providers). startLocation asks for
 * fixes every interval milliseconds and first hands over the newest last-known fix; every fix
 * reaches the callback on the main thread as a LocationCall with its reverse-geocoded address.
 * Without a location permission, startLocation does nothing. A new interval applies from the next
 * startLocation.
 */
class LocationClient(context: Context?, private val callBack: LocationCallBack, var interval: Long) {
    companion object {
        private const val TAG = "LocationClient"
        // One daemon thread geocodes for every client; a thread per client would never end.
        private val GEOCODER = Executors.newSingleThreadExecutor { r -> Thread(r, "location-geocoder").apply { isDaemon = true } }
    }

    interface LocationCallBack {
        fun locationCall(call: LocationCall?)
    }

    private val mContext: Context? = context?.applicationContext
    private val mLocationManager: LocationManager? =
        mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    private val mHandler = Handler(Looper.getMainLooper())
    private val mExecutor = GEOCODER

    @Volatile
    private var mRunning = false

    private val mLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            deliver(location)
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    fun startLocation() {
        val context = mContext ?: return
        val manager = mLocationManager ?: return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        mRunning = true
        var last: Location? = null
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!manager.allProviders.contains(provider)) continue
            manager.requestLocationUpdates(provider, interval, 0f, mLocationListener, Looper.getMainLooper())
            val known = manager.getLastKnownLocation(provider)
            if (known != null && (last == null || known.time > last.time)) {
                last = known
            }
        }
        LogUtils.i(TAG, "startLocation: interval=$interval")
        last?.let { deliver(it) }
    }

    private fun deliver(location: Location) {
        mExecutor.execute {
            val call = toCall(location)
            mHandler.post { if (mRunning) callBack.locationCall(call) }
        }
    }

    fun stopLocation() {
        mRunning = false
        mHandler.removeCallbacksAndMessages(null)
        mLocationManager?.removeUpdates(mLocationListener)
    }

    private fun toCall(location: Location): LocationCall {
        val call = LocationCall()
        call.lat = location.latitude
        call.lon = location.longitude
        call.accuracy = location.accuracy
        call.provider = location.provider
        call.myAddress = getAddress(location)
        return call
    }

    /**
     * The first address line for the fix, or its feature name, or "" when the geocoder finds
     * nothing or fails.
     */
    private fun getAddress(location: Location): String {
        val context = mContext ?: return ""
        return try {
            val addresses = Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
            if (addresses.isNullOrEmpty()) "" else addresses[0].getAddressLine(0) ?: addresses[0].featureName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
