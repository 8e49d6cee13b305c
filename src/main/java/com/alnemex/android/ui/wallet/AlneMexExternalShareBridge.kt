/*
 * Process-wide holder passing an incoming share to Compose: offer normalizes and stores it in
 * observable state, consume clears it, and two callback slots let other code send attachments and
 * report completion.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alnemex.android.db.ConversationEntity

internal object AlneMexExternalShareBridge {
    var share by mutableStateOf<AlneMexExternalShare?>(null)
        private set

    val text: String?
        get() = share?.text

    fun offer(value: String?) {
        offer(AlneMexExternalShare(text = value, items = emptyList()))
    }

    fun offer(value: AlneMexExternalShare?) {
        // Text is trimmed and dropped if empty, blank-URI items are removed, and the share becomes
        // null when nothing remains; the original id is kept.
        share = value?.copy(
            text = value.text?.trim()?.takeIf(String::isNotEmpty),
            items = value.items.filter { it.uriString.isNotBlank() }
        )?.takeIf { it.text?.isNotBlank() == true || it.hasItems }
    }

    fun consume() {
        share = null
    }

    internal var attachmentSender:
        ((
            ConversationEntity,
            List<Uri>,
            ChatAttachmentCaptionSnapshot,
            () -> Unit
        ) -> Unit)? = null

    var shareCompleted: (() -> Unit)? = null

    fun completeShare() {
        shareCompleted?.invoke()
    }
}
