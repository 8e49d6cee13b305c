/*
 * Stores one contact request per requestKey, holding both parties' addresses, profile text, and
 * request and response transaction data. Response fields, the verification deadline and the
 * provenance columns may stay null. The indexes serve peer lookups, direction and status filters,
 * and updatedAtMillis cutoffs.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "contact_requests",
    indices = [
        Index(value = ["peerAddress"]),
        Index(value = ["direction", "status"]),
        Index(value = ["updatedAtMillis"]),
    ],
)
data class ContactRequestEntity(
    @PrimaryKey val requestKey: String,
    val peerAddress: String,
    val requesterAddress: String,
    val targetAddress: String,
    val knsDomain: String?,
    val displayName: String,
    val bio: String?,
    val direction: String,
    val status: String,
    val requestTxId: String?,
    val requestBlockTimeMillis: Long,
    val responseTxId: String?,
    val responseBlockTimeMillis: Long?,
    val updatedAtMillis: Long,
    val isProvisional: Boolean,
    val verificationDeadlineMillis: Long?,
    val protocolPurpose: String? = null,
    val inviteId: String? = null,
    val inviteMode: String? = null
) {
    /**
     * This is an exact, case-sensitive comparison against the stored status string.
     */
    val isPending: Boolean
        get() = status == ContactRequestStatus.Pending.value
}
