/*
 * Derives fast-feed switches from runtime build config, re-reading it on every property access.
 */
package com.alnemex.android.groups

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.config.isAlneMexRuntimeHttpsBaseUrl

object GroupsFastFeedFeatureFlags {
    /**
     * True only when the build flag is on, the trimmed base URL passes the HTTPS check and the
     * trimmed token is non-empty.
     */
    val enabled: Boolean
        get() = AlneMexRuntimeBuildConfig.groupsFastFeedEnabled &&
            isAlneMexRuntimeHttpsBaseUrl(baseUrl) &&
            sharedToken.isNotEmpty()

    val publicJoinCodesEnabled: Boolean
        get() = enabled && AlneMexRuntimeBuildConfig.groupsPublicJoinCodesEnabled

    val baseUrl: String
        get() = AlneMexRuntimeBuildConfig.groupsFastFeedBaseUrl.trim().trimEnd('/')

    val sharedToken: String
        get() = AlneMexRuntimeBuildConfig.groupsFastFeedSharedToken.trim()
}
