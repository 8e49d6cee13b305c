/*
 * Renders the sent contact requests inside a column. It draws one ContactRequestCard per request,
 * in list order, each given the avatar found for its peer. If the list is empty, it draws a single
 * empty-state text instead. This function receives the outgoing list as given, without filtering
 * it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.i18n.alnemexText

import java.util.Locale

@Composable fun ColumnScope.OutgoingRequestsContent(
    outgoing: List<ContactRequestEntity>,
    sqlRemoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    isBusy: Boolean,
    actions: ContactRequestUiCallbacks,
) {
        if (outgoing.isEmpty()) {
            RequestEmptyText("Noch keine gesendeten Kontaktanfragen.".alnemexText())
        } else {
            for (it in outgoing) {
                // Avatars are keyed by the trimmed, lower-case peer address.
                val normalized = it.peerAddress.trim().lowercase(Locale.US)
                // A miss leaves both the bitmap and the emoji null. For example, a peer address "
                // 0xCD " is looked up as "0xcd".
                val sqlAvatar = sqlRemoteAvatarsByAddress[normalized]
                val sqlAvatarRow = sqlAvatar?.row
                // The emoji uses the row's avatarEmoji first and falls back to its emoji field.
                // Every card receives the same isBusy flag and callbacks.
                ContactRequestCard(
                    request = it,
                    isBusy = isBusy,
                    actions = actions,
                    avatarBitmap = sqlAvatar?.avatarBitmap,
                    avatarEmoji = sqlAvatarRow?.avatarEmoji ?: sqlAvatarRow?.emoji,
                )
            }
        }
}
