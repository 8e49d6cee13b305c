/*
 * Turns a ChatListRowModel and a caller-supplied relative time label into a row's display strings,
 * with fallbacks for blank names and previews.
 */
@file:JvmName("ChatListRowChromeStateKt")

package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

fun buildChatListRowChromeState(
    row: ChatListRowModel,
    relativeTimeLabel: String
): ChatListRowChromeState {
    // Negative counts clamp to zero, so they neither mark the row pending nor replace the time
    // label.
    val pending = row.pendingOutboxCount.coerceAtLeast(0)
    val compactAddress = row.peerAddress.compactChatListRowAddress()
    // The title falls back from the trimmed display name to the compacted row address, then the
    // conversation's address, then a default.
    val title = row.displayName.trim().ifBlank {
        compactAddress.ifBlank { row.conversation.peerAddress.compactChatListRowAddress().ifBlank { "Kontakt".alnemexText() } }
    }
    // An entry equal to the title, ignoring case, is dropped so nothing repeats.
    val identityLine = listOfNotNull(
        row.knsDomain?.takeIf { it.isNotBlank() && !it.equals(title, ignoreCase = true) },
        compactAddress.takeIf { it.isNotBlank() && !it.equals(title, ignoreCase = true) }
    ).joinToString(" · ")
    val preview = row.previewText.ifBlank { "Noch keine Nachrichten" }.alnemexText()
    val avatarText = title.firstOrNull()?.toString()?.uppercase() ?: "K"
    val trailingText = if (pending > 0) "$pending ${"offen".alnemexText()}" else relativeTimeLabel
    return ChatListRowChromeState(
        title = title,
        identityLine = identityLine,
        preview = preview,
        avatarText = avatarText,
        trailingText = trailingText,
        isPending = pending > 0,
        deliveryState = row.latestDeliveryState
    )
}

/**
 * Strips a network prefix and shortens long addresses: 30 characters become the first 8, "..." and
 * the last 8, while 18 or fewer stay whole.
 */
private fun String.compactChatListRowAddress(): String {
    val clean = trim().removePrefix("kaspa:").removePrefix("kaspatest:")
    if (clean.isBlank()) return ""
    if (clean.length <= 18) return clean
    return "${clean.take(8)}...${clean.takeLast(8)}"
}
