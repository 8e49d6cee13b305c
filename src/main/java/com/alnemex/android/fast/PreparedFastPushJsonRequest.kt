/*
 * Bundles a JSON push request's URL, method, optional body and attempt delays.
 */
package com.alnemex.android.fast

import java.net.URL

internal data class PreparedFastPushJsonRequest(
    val url: URL,
    val method: String,
    val bodyText: String?,
    val attemptDelaysMillis: List<Long>,
)
