/*
 * Renders one lazy-list row per group join request: the invoke operator picks the request at the
 * given index, binds it to the accept and reject callbacks as remembered no-argument actions, and
 * passes them to a private row composable. The row shows the requester wallet next to a reject and
 * an accept button.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary

/**
 * EN: Group join request rows with accept/reject actions bound to each request.
 * FR: Lignes de demandes d’adhésion aux groupes, avec actions accepter/refuser liées à chaque demande.
 *
 * EN: Called from the parent's `items { ... }` block.
 * FR: Appelé depuis le bloc `items { ... }` du parent.
 */
class GroupJoinRequestItemContent(
    private val items: List<com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary>,
    private val onAccept: (GroupsFastFeedJoinRequestSummary) -> Unit,
    private val onReject: (GroupsFastFeedJoinRequestSummary) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this list access throws.
        val item = items[index]
        // Keyed on both the callback and the request, the action is rebuilt only when either
        // changes, so recompositions hand the button the same instance.
        val acceptItem = remember(onAccept, item) { AcceptRequestAction(onAccept, item) }
        val rejectItem = remember(onReject, item) { RejectRequestAction(onReject, item) }
        GroupJoinRequestRow(
            item = item,
            onAccept = acceptItem,
            onReject = rejectItem
        )
    }
}

@Composable
private fun GroupJoinRequestRow(
    item: GroupsFastFeedJoinRequestSummary,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1f gives the wallet text whatever width the buttons leave, so long values stay on
        // one line and end in an ellipsis.
        Text(
            text = item.requesterWallet,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Reject uses the lower-emphasis text button and sits before the filled accept button.
        TextButton(onClick = onReject) { Text(alnemexText("Ablehnen")) }
        Button(onClick = onAccept) { Text(alnemexText("Annehmen")) }
    }
}
