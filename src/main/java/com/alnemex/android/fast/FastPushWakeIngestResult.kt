/*
 * Reports whether an ingested wake was handled and stored, plus a reason.
 */
package com.alnemex.android.fast

data class FastPushWakeIngestResult(
    val handled: Boolean,
    val stored: Boolean,
    val reason: String
)
