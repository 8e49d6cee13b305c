package com.alnemex.android.growth

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The OkHttp client for direct-invite requests. Redirects are not followed, so every response
 * comes from the origin that the request policy checked.
 */
internal object DirectInviteOkHttpClientFactory {
    fun build(): OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}
