/*
 * Holds one registered chat media upload for a wallet scope and conversation, with its keys,
 * optional size and preview, time window and place within a batch.
 */
package com.alnemex.android.ui.wallet

internal data class ChatMediaUploadHandoff(
    val walletScopeId: String,
    val conversationId: String,
    val finalRowKey: String,
    val uploadDisplayKey: String,
    val visualWidthPx: Int?,
    val visualHeightPx: Int?,
    val previewBytes: ByteArray?,
    val previewCacheKey: String?,
    val registeredAtMillis: Long,
    val expiresAtMillis: Long,
    val batchId: String,
    val batchIndex: Int,
    val batchSize: Int,
)
