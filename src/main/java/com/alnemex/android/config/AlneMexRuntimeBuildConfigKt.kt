/*
 * Checks whether a string parses as an HTTPS URI with a non-blank host and no user info.
 */
@file:JvmName("AlneMexRuntimeBuildConfigKt")

package com.alnemex.android.config

import java.net.URI

internal fun isAlneMexRuntimeHttpsBaseUrl(value: String): Boolean =
    runCatching {
        val uri = URI(value.trim())
        "https".equals(uri.scheme, ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null
    }.getOrDefault(false)
