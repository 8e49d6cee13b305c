/*
 * Reads trimmed Fast Push settings from AlneMexRuntimeBuildConfig on every access; the feature is
 * enabled only with the build flag, an HTTPS base URL and a non-empty token, and receive-watch
 * follows it.
 */
package com.alnemex.android.fast

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.config.isAlneMexRuntimeHttpsBaseUrl

object FastPushFeatureFlags {
    val enabled: Boolean
        get() = AlneMexRuntimeBuildConfig.fastPushEnabled &&
            isAlneMexRuntimeHttpsBaseUrl(baseUrl) &&
            sharedToken.isNotEmpty()

    val baseUrl: String
        get() = AlneMexRuntimeBuildConfig.fastPushBaseUrl.trim().trimEnd('/')

    val sharedToken: String
        get() = AlneMexRuntimeBuildConfig.fastPushSharedToken.trim()

    val receiveWatchEnabled: Boolean
        get() = enabled
}
