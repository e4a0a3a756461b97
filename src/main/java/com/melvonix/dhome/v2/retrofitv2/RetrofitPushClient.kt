package com.melvonix.dhome.v2.retrofitv2

import retrofit2.Retrofit

/**
 * The Retrofit of the push server (POST fcm/send).
 */
object RetrofitPushClient {

    val client: Retrofit
        get() = RetrofitClient.build(RetrofitClient.pushBaseUrl(), RetrofitClient.httpClient(false, null))
}
