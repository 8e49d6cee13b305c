/*
 * Carries one presence event from sender to recipient with a required timestamp and auth payload;
 * every other optional field defaults to null.
 */
package com.alnemex.android.push

data class PushPresencePayload(
    val senderAddress: String,
    val recipientAddress: String,
    val eventType: String,
    val timestampMs: ULong,
    val targetTxId: String? = null,
    val receiptState: String? = null,
    val contextualPayload: String? = null,
    val contextualAlias: String? = null,
    val payloadKind: String? = null,
    val senderAvatarThumbnailBase64: String? = null,
    val amount: String? = null,
    val amountSompi: String? = null,
    val auth: PushAuthPayload,
)
