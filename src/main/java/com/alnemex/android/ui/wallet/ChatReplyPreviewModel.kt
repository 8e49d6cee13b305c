/*
 * Immutable value describing a quoted message in a reply preview: header text, sender avatar
 * sources, attachment and thumbnail details, and a possibly truncated nested quote chain.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

/**
 * senderAccentSeed is derived via stableReplySenderAccentSeed from senderStableId, or from title
 * when that id is blank, so quotes keeping the empty default id share a seed whenever their titles
 * match.
 */
data class ChatReplyPreviewModel(
    val targetMessageId: Long,
    val title: String,
    val body: String,
    val quotedMessageIsOutbound: Boolean? = null,
    val senderStableId: String = "",
    val senderAccentSeed: Int = stableReplySenderAccentSeed(senderStableId.ifBlank { title }),
    val senderAvatarImagePath: String? = null,
    val senderAvatarUrl: String? = null,
    val senderAvatarEmoji: String? = null,
    val senderAvatarSqlBitmap: SqlCompactBitmap? = null,
    val attachmentKind: String? = null,
    val attachmentName: String? = null,
    val originalCreatedAtMillis: Long? = null,
    val voiceDurationSeconds: Double? = null,
    val thumbnailLocalPath: String? = null,
    val thumbnailSignature: String? = null,
    val thumbnailSqlBitmap: SqlCompactBitmap? = null,
    val nestedQuotes: List<ChatReplyChainItem> = emptyList(),
    val isNestedQuoteChainTruncated: Boolean = false
)
