package com.alnemex.android.push

import kotlin.coroutines.cancellation.CancellationException

/**
 * Shared FCM token source.
 *
 * The token provider is installed through [setProvider]; readers get a trimmed,
 * non-empty token or null when no provider is set or the provider fails.
 */
object AlneMexFcmTokenRuntime {
    /**
     * Volatile so a provider installed on one thread is seen by readers on others.
     */
    @Volatile
    private var provider: (suspend () -> String?)? = null

    fun setProvider(provider: suspend () -> String?) {
        this.provider = provider
    }

    suspend fun currentTokenOrNull(): String? =
        runCatching {
            provider?.invoke()
                ?.trim()
                ?.takeIf(String::isNotEmpty)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
}
