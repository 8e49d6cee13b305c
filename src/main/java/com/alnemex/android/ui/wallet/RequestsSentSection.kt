/*
 * Renders the collapsible "sent" section of the requests tab as one lazy-list item. It uses the
 * same expansion helper as the history section, told apart by the key "requests-sent". Drawing the
 * outgoing list, along with the avatar map, busy flag and callbacks, is handed to
 * OutgoingRequestsContent.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.i18n.alnemexText

internal class RequestsSentSection(
    private val expandedRequestSection: MutableState<String>,
    private val outgoingOpen: List<ContactRequestEntity>,
    private val outgoing: List<ContactRequestEntity>,
    private val sqlRemoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    private val isBusy: Boolean,
    private val actions: ContactRequestUiCallbacks
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The badge counts only outgoingOpen, while the body lists all of outgoing. For example,
        // five sent requests with two still open show a badge of 2 above five entries.
        AlneMexGlassExpandableSection(
            sectionKey = "requests-sent",
            title = alnemexText("Gesendet"),
            subtitle = alnemexText("Ausgehende Anfragen und ihr aktueller Status"),
            expanded = requestsTabExpandedSection(expandedRequestSection),
            onExpandedChange = { sectionKey -> requestsTabExpandedSection(expandedRequestSection, sectionKey) },
            badgeCount = outgoingOpen.size
        ) {
            // The avatar map and callbacks are passed through unchanged, so any address
            // normalization for avatar lookup happens inside OutgoingRequestsContent.
            OutgoingRequestsContent(
                outgoing = outgoing,
                sqlRemoteAvatarsByAddress = sqlRemoteAvatarsByAddress,
                isBusy = isBusy,
                actions = actions
            )
        }
    }
}
