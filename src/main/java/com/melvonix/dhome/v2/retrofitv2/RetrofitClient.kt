package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.v2.parking.kpark.lpr.ParkingUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit of each server: the main API (DHomeRestClient.BASE_URL), the face
 * recognition server, the market place, the parking servers, Made4U and the push server. Every
 * client sends the application key and, with a session, its token as DHomeRestClient does.
 */
object RetrofitClient {

    /**
     * Set before a face call: the next getClient goes to the face recognition server with long
     * timeouts, then the flag is cleared.
     */
    var fr_upload: Boolean = false

    /**
     * Set before a Made4U call: the next getClient goes to the Made4U server, then the flag is
     * cleared.
     */
    var made4u_api: Boolean = false

    var fr_server_uuid: String = ""
    var fr_group_id_visitor: String = ""

    fun getClient(context: Context): Retrofit {
        if (made4u_api) {
            made4u_api = false
            return build(hostOf(DHomeRestClient.BASE_URL) + "/made4u/", httpClient(false, bearer()))
        }
        if (fr_upload) {
            fr_upload = false
            return build(slash(DHomeRestClient.BASE_FR_URL), httpClient(true, bearer()))
        }
        return build(slash(DHomeRestClient.BASE_URL), httpClient(false, bearer()))
    }

    fun getMarketPlaceClient(context: Context): Retrofit {
        return build(slash(DHomeRestClient.BASE_MARKETPLACE_URL), httpClient(false, bearer()))
    }

    fun getParkingClient(context: Context): Retrofit {
        return build(slash(BaseConfig.LIVPARKINGPORTAL()), httpClient(false, parkingBearer(context)))
    }

    fun getParkingLoginClient(context: Context): Retrofit {
        return build(slash(BaseConfig.LIVPARKINGLOGINPORTAL()), httpClient(false, parkingBearer(context)))
    }

    /**
     * The push server's base: the host of the main API.
     */
    internal fun pushBaseUrl(): String {
        return hostOf(DHomeRestClient.BASE_URL) + "/"
    }

    internal fun build(baseUrl: String, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            // Replies on the main thread, as Retrofit does by itself on a device.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    internal fun httpClient(longTimeouts: Boolean, token: String?): OkHttpClient {
        val seconds = if (longTimeouts) 120L else 30L
        return OkHttpClient.Builder()
            .connectTimeout(seconds, TimeUnit.SECONDS)
            .readTimeout(seconds, TimeUnit.SECONDS)
            .writeTimeout(seconds, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                    .header("X-Application-Key", DHomeRestClient.APP_KEY)
                if (!token.isNullOrEmpty()) {
                    builder.header("Authorization", "Bearer $token")
                }
                chain.proceed(builder.build())
            }
            .build()
    }

    private fun bearer(): String? {
        val session = AuthUser.current().session ?: return null
        return session.token
    }

    private fun parkingBearer(context: Context): String? {
        return ParkingUtil.getKBToken(context)
    }

    private fun slash(url: String): String {
        return if (url.endsWith("/")) url else "$url/"
    }

    private fun hostOf(url: String): String {
        val parsed = URL(url)
        val port = if (parsed.port != -1) ":" + parsed.port else ""
        return parsed.protocol + "://" + parsed.host + port
    }
}
