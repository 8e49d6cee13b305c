/*
 * Bundles what a send reports back; only ok has a default, true.
 */
package com.alnemex.android.fast

data class FastPushSendResult(
    val accepted: Boolean,
    val deduped: Boolean,
    val fastMessageId: String,
    val targetCount: Int,
    val deliveryMode: String,
    val ok: Boolean = true,
)
