/*
 * Bundles a ready-to-send JSON push request with its retry delay schedule.
 */
package com.alnemex.android.push

import java.net.URL

internal data class PreparedPushJsonRequest(
    val url: URL,
    val path: String,
    val method: String,
    val bodyText: String?,
    val attemptDelaysMillis: List<Long>
)
