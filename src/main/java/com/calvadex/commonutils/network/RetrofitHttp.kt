package com.calvadex.commonutils.network

import android.os.Handler
import android.os.Looper
import com.calvadex.commonutils.utils.PublicUtils
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Builds the Retrofit instances. Every Api method returns Call<JSONObject>, so each Retrofit turns
 * the body into an org.json.JSONObject. Calls to the app's server carry the encrypted "token" and
 * "deviceId" headers from HttpBean.
 */
object RetrofitHttp {

    /**
     * The app server's base URL is read from the system property "calvadex.base_url", else this
     * default. It must contain "/CalvaDexCyclingApi/" (WebH5Activity cuts it there) and end with '/'.
     */
    private const val BASE_URL_PROPERTY = "calvadex.base_url"
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8090/CalvaDexCyclingApi/"
    private const val GOOGLE_BASE_URL_PROPERTY = "calvadex.directions_url"
    private const val GOOGLE_BASE_URL = "https://maps.googleapis.com/maps/api/directions/"

    var BASE_URL: String = serverUrl()
        private set

    private var retrofit: Retrofit? = null
    private var googleRetrofit: Retrofit? = null

    private fun serverUrl(): String = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL

    /**
     * Reads the server setting again and drops the Retrofit built for the previous one.
     */
    fun initServer() {
        BASE_URL = serverUrl()
        retrofit = null
    }

    /**
     * The app's server. Every caller passes type 0; the same instance serves all of them.
     */
    fun getRetrofit(type: Int): Retrofit {
        return retrofit ?: build(BASE_URL, serverClient()).also { retrofit = it }
    }

    /**
     * Google Directions ("json" under the directions base; the system property
     * "calvadex.directions_url" may point it elsewhere). No app headers are sent there.
     */
    fun getGoogleRetrofit(type: Int): Retrofit {
        return googleRetrofit ?: build(System.getProperty(GOOGLE_BASE_URL_PROPERTY) ?: GOOGLE_BASE_URL, PublicUtils.getSSLOkHttpClient()).also { googleRetrofit = it }
    }

    /**
     * The navigation-map image service (getImage-new). No host for it is set apart from the
     * app's server, so it is reached on BASE_URL.
     */
    fun getMiniLZORetrofit(type: Int): Retrofit = getRetrofit(type)

    private fun serverClient(): OkHttpClient {
        return PublicUtils.getSSLOkHttpClient().newBuilder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("token", HttpBean.getAESToken())
                        .header("deviceId", HttpBean.getAESDeviceUUID())
                        .build()
                )
            }
            .build()
    }

    private fun build(baseUrl: String, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(JSONObjectConverterFactory)
            // Callbacks run on the main thread, as the callers update views and LiveData there.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    /**
     * Turns a response body into a JSONObject; a body that is not a JSON object fails the call.
     */
    private object JSONObjectConverterFactory : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? {
            if (type != JSONObject::class.java) {
                return null
            }
            return Converter<ResponseBody, JSONObject> { body -> body.use { JSONObject(it.string()) } }
        }
    }
}
