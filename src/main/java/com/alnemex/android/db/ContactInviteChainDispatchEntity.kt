/*
 * Defines a Room table with one row per invite. Each row links the invite to a peer, a
 * conversation and an outbox message copy, and also holds a state, timestamps and optional details
 * of a prepared transaction.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The unique outboxId index stops two dispatch rows from referencing the same outbox message, and
 * the composite index covers filtering on state together with updatedAtMillis.
 */
@Entity(
    tableName = "contact_invite_chain_dispatches",
    primaryKeys = ["inviteId"],
    indices = [
        Index(value = ["outboxId"], unique = true),
        Index(value = ["peerAddress"]),
        Index(value = ["state", "updatedAtMillis"]),
    ]
)
/**
 * The prepared fields all default to null, so a row can be built without them, and the Sompi
 * amounts are kept as strings.
 */
data class ContactInviteChainDispatchEntity(
    val inviteId: String,
    val requestKey: String,
    val peerAddress: String,
    val conversationId: String,
    val outboxId: Long,
    val outboxPayload: String,
    val outboxPayloadType: String,
    val outboxCreatedAtMillis: Long,
    val state: String,
    val submittedTxId: String?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val acceptedAtMillis: Long?,
    val preparedTransactionHex: String? = null,
    val preparedPayloadHex: String? = null,
    val preparedTotalInputSompi: String? = null,
    val preparedFeeSompi: String? = null,
    val preparedOutputAmountSompi: String? = null,
    val preparedAllowOrphan: Boolean? = null,
    val preparedTransactionModelJson: String? = null,
    val preparedTxId: String? = null,
    val preparedUtxoCount: Int? = null,
    val preparedSenderAddress: String? = null,
    val preparedSenderScriptPublicKeyHex: String? = null,
)
