/*
 * Collects map helpers used across the app: reverse geocoding a point to an address string,
 * building Google Static Maps URLs for a route preview or a single marker and loading the route
 * image into an ImageView with Glide, launching Google Maps navigation, computing a point at a
 * distance and heading on a sphere, and a location lookup that reports through
 * LocationInfoListener once an address arrives. Every static map URL takes its colour from
 * STATIC_MAP_COLOR and its key from STATIC_MAP_KEY, so the key has to be assigned before any URL
 * is built.
 */
package com.calvadex.map.utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.map.R
import com.calvadex.map.network.bean.LocationInfo
import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.util.Locale
import android.location.Geocoder

object MapUtils {
    /**
     * Colour for the route line and both markers, inserted into the format strings by string
     * template.
     */
    private const val STATIC_MAP_COLOR = "0xF70B13"
    /**
     * Sent as the key query parameter on every static map URL built here; public and mutable so
     * callers can assign it first.
     */
    var STATIC_MAP_KEY: String = ""
    var MAP_KEY: String = ""

    /**
     * Reverse-geocodes with at most one result on the calling thread, since
     * Geocoder.getFromLocation blocks. The listener gets the first address's featureName, or the
     * unknown_address string when there are no results, the featureName is null or empty, or any
     * exception is thrown.
     */
    fun getAddressFromLatLng(context: Context, latLng: LatLng, listener: AddressListener) {
        try {
            val geocoder = Geocoder(context.applicationContext, Locale.getDefault())
            val addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
            if (addresses.isEmpty()) {
                listener.resultAddress(context.getString(R.string.unknown_address))
            } else if (addresses.size > 0) {
                val address = addresses[0]
                if (!TextUtils.isEmpty(address.featureName)) {
                    listener.resultAddress(addresses[0].featureName)
                } else {
                    listener.resultAddress(context.getString(R.string.unknown_address))
                }
            } else {
                listener.resultAddress(context.getString(R.string.unknown_address))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listener.resultAddress(context.getString(R.string.unknown_address))
        }
    }

    /**
     * Used both to pin the navigation intent to Google Maps and for the install check.
     */
    private const val PN_Google_MAP = "com.google.android.apps.maps"

    /**
     * Builds a Static Maps request: size width x height, the given scale, a PNG roadmap, the
     * encoded polyline drawn at weight 5, points of interest hidden, and markers labelled S at the
     * start and F at the end. For example width 180, height 120 and scale 2 give size=180x120 and
     * scale=2. Appending markers twice yields two separate markers parameters.
     */
    private fun getGoogleStaticMapURL(
        width: Int?,
        height: Int?,
        scale: Int?,
        polyline: String?,
        startLat: Double?,
        startLon: Double?,
        endLat: Double?,
        endLon: Double?
    ): Uri {
        return Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon()
            .appendQueryParameter(
                "size",
                String.format(Locale.ENGLISH, "%dx%d", width, height)
            )
            .appendQueryParameter("scale", String.format(Locale.ENGLISH, "%d", scale))
            .appendQueryParameter("format", "png")
            .appendQueryParameter("maptype", "roadmap")
            .appendQueryParameter(
                "path", String.format(
                    "weight:5|color:$STATIC_MAP_COLOR|enc:%s",
                    polyline
                )
            )
            .appendQueryParameter("style", "feature:poi|visibility:off")
            .appendQueryParameter(
                "markers", String.format(
                    Locale.ENGLISH,
                    "color:$STATIC_MAP_COLOR|label:S|%f,%f",
                    startLat,
                    startLon
                )
            )
            .appendQueryParameter(
                "markers", String.format(
                    Locale.ENGLISH,
                    "color:$STATIC_MAP_COLOR|label:F|%f,%f",
                    endLat,
                    endLon
                )
            )
            .appendQueryParameter("key", STATIC_MAP_KEY)
            .build()
    }

    fun loadStatusMapView(
        context: Context,
        mapView: ImageView,
        jsonData: String?,
        startLatStr: String?,
        startLngStr: String?,
        endLatStr: String?,
        endLngStr: String?
    ) {
        var startLat = 0.0
        var startLng = 0.0
        var endLat = 0.0
        var endLng = 0.0

        var list: List<LatLng>? = null
        if (!TextUtils.isEmpty(jsonData)) {
            list = PolyUtil.decode(jsonData!!)
        }

        if (list != null && list.size > 0) {
            startLat = list[0].latitude
            startLng = list[0].longitude
            endLat = list[list.size - 1].latitude
            endLng = list[list.size - 1].longitude
        } else {
            startLat = if (startLatStr == null) 0.0 else startLatStr.toDouble()
            startLng = if (startLngStr == null) 0.0 else startLngStr.toDouble()
            endLat = if (endLatStr == null) 0.0 else endLatStr.toDouble()
            endLng = if (endLngStr == null) 0.0 else endLngStr.toDouble()
        }

        // Uses the view's current pixel size, so a view that has not been laid out yet gives a 0x0
        // size.
        val width: Int = pxToDp(context, mapView.getWidth())
        val height: Int = pxToDp(context, mapView.getHeight())
        val uri: Uri = getGoogleStaticMapURL(
            width,
            height,
            2,
            jsonData,
            startLat,
            startLng,
            endLat,
            endLng
        )
        // Loading through the application context keeps the request from being tied to an
        // activity's lifecycle.
        Glide.with(context.getApplicationContext())
            .load(uri)
            .into(mapView)
    }


    /**
     * Divides pixels by xdpi/160 and rounds to the nearest int; for example xdpi 320 gives a
     * factor of 2, so 1080 px becomes 540.
     */
    fun pxToDp(context: Context, px: Int): Int {
        val resources: Resources = context.resources
        val displayMetrics = resources.displayMetrics
        val dpi = displayMetrics.xdpi
        return Math.round(px / (dpi / 160))
    }

    /**
     * 是否安装该应用
     */
    fun isGoogleMapInstalled(): Boolean {
        return isInstallPackage(PN_Google_MAP)
    }

    /**
     * Treats the package as installed exactly when its directory under
     * /storage/emulated/0/Android/data exists; no PackageManager query is made.
     */
    private fun isInstallPackage(packageName: String): Boolean {
        val file: File = File("/storage/emulated/0/Android/data/$packageName")
        return file.exists()
    }

    /**
     * Starts navigation to lat,lon in Google Maps; type 1, the default, selects mode b and any
     * other value mode w. Because the intent is pinned to that package, startActivity throws
     * ActivityNotFoundException when no activity there can handle it.
     */
    fun openGoogleNavi(context: Context, lat: Double, lon: Double, address: String, type: Int = 1) {
        val gmmIntentUri: Uri =
            Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=" + (if (type == 1) "b" else "w"))
        val intent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        intent.setPackage(PN_Google_MAP)
        context.startActivity(intent)
    }

    /**
     * Returns the point reached by going distance metres from from along heading degrees clockwise
     * from north. Example: from 0,0 with 111195 m and heading 0 gives about 1,0; with heading 90
     * it gives about 0,1.
     */
    fun computeOffset(from: LatLng, distance: Double, heading: Double): LatLng {
        var distance = distance
        var heading = heading
        // Angular distance on a sphere with the mean earth radius in metres
        distance /= 6371009.0
        heading = Math.toRadians(heading)
        val cosDistance: Double = Math.cos(distance)
        val sinDistance: Double = Math.sin(distance)
        val cosFromLat: Double = Math.cos(Math.toRadians(from.latitude))
        val sinFromLat: Double = Math.sin(Math.toRadians(from.latitude))
        val cosHeading: Double = Math.cos(heading)
        val sinHeading: Double = Math.sin(heading)
        // Spherical law of cosines gives the new latitude; y and x feed atan2 so the longitude
        // change has the right sign in every quadrant.
        val sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * cosHeading
        val y = sinDistance * cosFromLat * sinHeading
        val x = cosDistance - sinFromLat * sinLat
        val dLng: Double = Math.atan2(y, x)
        val latRad: Double = Math.asin(sinLat)
        // The longitude change is added to the start longitude without wrapping it here.
        val lngRad: Double = Math.toRadians(from.longitude) + dLng
        return LatLng(Math.toDegrees(latRad), Math.toDegrees(lngRad))
    }

    /**
     * Passes the listener the first callback whose call is non-null with a non-empty myAddress,
     * then stops the client; callbacks without an address are skipped, so nothing is delivered
     * until an address arrives.
     */
    fun getLocationInfo(context: Context?, listener: LocationInfoListener) {
        // Declared before assignment so the callback object can refer to the client and stop it.
        var mLocationClient: LocationClient? = null
        mLocationClient =
            LocationClient(context, object : LocationClient.LocationCallBack {
                override fun locationCall(call: LocationCall?) {
                    if (call != null) {
                        if (!TextUtils.isEmpty(call.myAddress)) {
                            val lat = call.lat;
                            val address = call.myAddress;
                            val locationInfo = LocationInfo(lat, call.lon, address)
                            listener.resultInfo(locationInfo)
                            mLocationClient?.stopLocation()
                        }
                    }
                }
            }, 3000)
        mLocationClient?.startLocation()
    }

    /**
     * Returns, without fetching it, a 100x100 zoom-15 static map URL with one S-labelled marker at
     * lat,lon in the shared colour and key.
     */
    fun getMarkerFromUrl(lat: Double, lon: Double): Uri {
        val markerDrawable =
            Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon()
                .appendQueryParameter(
                    "markers", String.format(
                        Locale.ENGLISH,
                        "color:$STATIC_MAP_COLOR|label:S|%f,%f", lat, lon
                    )
                )
                .appendQueryParameter("zoom", "15")
                .appendQueryParameter("size", "100x100")
                .appendQueryParameter("key", STATIC_MAP_KEY)
                .build()
        return markerDrawable
    }
}
