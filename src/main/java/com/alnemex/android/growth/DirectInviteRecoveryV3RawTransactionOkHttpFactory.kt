package com.alnemex.android.growth

import okhttp3.OkHttpClient

/** The OkHttp client for raw-transaction reads: the direct-invite client, redirects not followed. */
internal object DirectInviteRecoveryV3RawTransactionOkHttpFactory {
    fun build(): OkHttpClient = DirectInviteOkHttpClientFactory.build()
}
