/*
 * Wraps the incoming-request list in an expandable lazy-list section whose badge shows how many
 * requests are open. The expanded state is a String held in a MutableState owned by the caller.
 * This section passes that value, together with its own key "requests-open", to
 * AlneMexGlassExpandableSection.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.i18n.alnemexText

@Composable fun LazyItemScope.IncomingRequestsSection(
    expandedRequestSection: MutableState<String>,
    incomingOpen: List<ContactRequestEntity>,
    sqlRemoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    isBusy: Boolean,
    actions: ContactRequestUiCallbacks,
) {
        // The change callback is remembered for each state object, so recompositions reuse one
        // lambda while the same state is passed in. The callback writes the reported String
        // straight back into that state.
        AlneMexGlassExpandableSection(
            sectionKey = "requests-open",
            title = "Offene Anfragen".alnemexText(),
            subtitle = "Kontakte, die auf deine Entscheidung warten".alnemexText(),
            expanded = expandedRequestSection.value,
            onExpandedChange = remember(expandedRequestSection) { { expanded: String -> expandedRequestSection.value = expanded } },
            badgeCount = incomingOpen.size,
        ) {
            // The list, avatar map, busy flag and callbacks are passed on unchanged. The badge
            // count and the cards always come from the same list.
            IncomingRequestsContent(
                incomingOpen = incomingOpen,
                sqlRemoteAvatarsByAddress = sqlRemoteAvatarsByAddress,
                isBusy = isBusy,
                actions = actions,
            )
        }
}
