/*
 * Accepts a status as a delete-for-everyone target only when, trimmed and lowercased, it equals
 * the wire value of Sent, Delivered, Received or Read.
 */
package com.alnemex.android.fast

import java.util.Locale

internal object FastDeleteForEveryoneTargetStatusPolicy {
    private val remotelyReferenceableStatuses = setOf(
        FastMessageStatus.Sent.wireValue,
        FastMessageStatus.Delivered.wireValue,
        FastMessageStatus.Received.wireValue,
        FastMessageStatus.Read.wireValue
    )

    fun accepts(status: String): Boolean =
        status.trim().lowercase(Locale.US) in remotelyReferenceableStatuses
}
