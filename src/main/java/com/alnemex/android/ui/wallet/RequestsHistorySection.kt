/*
 * Renders the collapsible history of contact requests as one lazy-list item, with one card for
 * each entry in incomingHistory. Each card's avatar comes from sqlRemoteAvatarsByAddress, looked
 * up by the request's peer address. Whether the section is open is read from, and written back to,
 * expandedRequestSection through requestsTabExpandedSection under the key "requests-history".
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.i18n.alnemexText
import java.util.Locale

internal class RequestsHistorySection(
    private val expandedRequestSection: MutableState<String>,
    private val incomingHistory: List<ContactRequestEntity>,
    private val sqlRemoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    private val isBusy: Boolean,
    private val actions: ContactRequestUiCallbacks
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AlneMexGlassExpandableSection(
            sectionKey = "requests-history",
            title = alnemexText("Verlauf"),
            subtitle = alnemexText("Angenommene, abgelehnte und zurueckgezogene Anfragen"),
            expanded = requestsTabExpandedSection(expandedRequestSection),
            onExpandedChange = { sectionKey -> requestsTabExpandedSection(expandedRequestSection, sectionKey) }
        ) {
            // An empty history shows only this placeholder text, and the loop below then draws
            // nothing.
            if (incomingHistory.isEmpty()) RequestEmptyText(alnemexText("Noch kein Anfrageverlauf."))
            incomingHistory.forEach {
                // The lookup only finds a profile if the map keys use the same trimmed lowercase
                // form, so " 0xAB " and "0xab" match. Locale.US keeps lowercasing independent of
                // the device language.
                val normalizedPeer = it.peerAddress.trim().lowercase(Locale.US)
                val profile = sqlRemoteAvatarsByAddress[normalizedPeer]
                // With no profile for the peer, the card gets neither a bitmap nor an emoji.
                // Otherwise avatarEmoji wins and falls back to emoji.
                ContactRequestCard(
                    request = it,
                    isBusy = isBusy,
                    actions = actions,
                    avatarBitmap = profile?.avatarBitmap,
                    avatarEmoji = profile?.row?.avatarEmoji ?: profile?.row?.emoji
                )
            }
        }
    }
}
