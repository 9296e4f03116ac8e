/*
 * Wraps the fused location provider for one Activity and logs each fix it receives. init must run
 * first: it stores the activity, builds a callback that passes each update's last location to
 * updateLocation, sets up a high-accuracy request, checks the device location settings
 * asynchronously and asks for the last known location. startLocation then subscribes that callback
 * on the main looper until stopLocation removes it. Both fetching paths return silently unless
 * fine or coarse location permission is already granted, and updateLocation only logs, so no fix
 * is stored or handed to callers.
 */
package com.calvadex.map.utils

import android.Manifest
import android.app.Activity
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.calvadex.commonutils.utils.LogUtils
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

class GgLocationClient {
    companion object {
        private const val TAG = "GgLocationClient"
    }

    /**
     * Set only by init; the !! uses in the permission checks throw NullPointerException if init
     * has not run.
     */
    private var mContext: Activity? = null
    /**
     * Assigned in init together with the next two fields, so calling stopLocation before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private lateinit var mLocationCallback: LocationCallback
    private lateinit var mLocationRequest: LocationRequest

    fun init(context: Activity) {
        mContext = context
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        mLocationCallback = object : LocationCallback() {
            // Each batch of updates is reduced to its most recent fix before being logged.
            override fun onLocationResult(locationResult: LocationResult) {
                LogUtils.i(TAG, "---- 1111111111111111111111111111")
                updateLocation(locationResult.lastLocation!!)
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                super.onLocationAvailability(locationAvailability)
                LogUtils.i(
                    TAG,
                    "---- 55555555555555555555555      " + locationAvailability.isLocationAvailable
                )
            }
        }

        mLocationRequest = LocationRequest()
        // Updates are requested every 2000 ms; a fastest interval of 0 sets no lower bound, so
        // fixes obtained for other apps may arrive sooner.
        mLocationRequest.interval = 2000
        mLocationRequest.fastestInterval = 0
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest)

        // The settings check runs asynchronously; listeners registered with the activity are
        // dropped when that activity stops.
        val client: SettingsClient = LocationServices.getSettingsClient(context)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(context, OnSuccessListener { locationSettingsResponse ->
            LogUtils.i(
                TAG,
                "---- 6666666666666666666666666      " + locationSettingsResponse.locationSettingsStates
            )
        })

        task.addOnFailureListener(context, OnFailureListener { exception ->
            LogUtils.i(TAG, "---- 77777777777777777777777     ")
            // Only resolvable failures show the system dialog, with request code 1 coming back to
            // the activity's onActivityResult; other failures are only logged.
            if (exception is ResolvableApiException) {
                LogUtils.i(TAG, "---- 888888888888888888888  ")
                try {
                    // Show the dialog by calling startResolutionForResult().
                    exception.startResolutionForResult(context, 1)
                } catch (sendEx: IntentSender.SendIntentException) {
                    sendEx.printStackTrace()
                }
            }
        })
        // Runs without waiting for the settings check, so it may find no cached fix yet.
        getLastLocation()
        LogUtils.i(TAG, "---- 00000000000000000000000000000000")
    }

    fun getLastLocation() {
        // Proceeds if either fine or coarse permission is granted; otherwise it returns without
        // requesting permission.
        if (ActivityCompat.checkSelfPermission(
                mContext!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                mContext!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The result is null when the provider has no cached location, and that case is logged as
        // a failure instead of updating.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(object : OnCompleteListener<Location?> {
            override fun onComplete(task: Task<Location?>) {
                if (task.isSuccessful() && task.getResult() != null) {
                    LogUtils.i(TAG, "---- 444444444444444444444444444444")
                    updateLocation(task.result!!)
                } else {
                    LogUtils.w(TAG, "Failed to get location.")
                }
            }
        })
    }

    private fun updateLocation(location: Location) {
        LogUtils.i(TAG, "---- 22222222222222222222222222")
        LogUtils.i(TAG, "---- 精确度 " + location.accuracy)
        LogUtils.i(TAG, "---- latitude " + location.latitude)
        LogUtils.i(TAG, "---- longitude " + location.longitude)
    }

    fun startLocation() {
        if (ActivityCompat.checkSelfPermission(
                mContext!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                mContext!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        LogUtils.i(TAG, "---- 33333333333333333333333333333333333")
        // Delivers updates on the main thread through the callback built in init, at the 2000 ms
        // request interval.
        mFusedLocationClient.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.getMainLooper()
        )
    }

    fun stopLocation() {
        // Removes the same callback object that startLocation registered, which is what pairs the
        // two calls.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
    }
}
