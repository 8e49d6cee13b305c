/*
 * Renders one contact request as a rounded card with an avatar circle, the peer's name and
 * address, a status chip and one row of actions. The actions are chosen from the request's status
 * and direction. Pending incoming requests offer accept and reject, pending outgoing ones offer
 * retract, accepted ones open the chat, and any other status offers removal. Taps go through a
 * local helper that records the tapped action before handing the request entity to the matching
 * callback. That record keeps the card's actions disabled until the request's key or status
 * changes.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexGlassInset

/**
 * One contact request: avatar, name, address and status, then the actions its direction and
 * status allow. A tapped action stays pending (buttons off) until the request's status changes.
 */
@Composable
internal fun ContactRequestCard(
    request: ContactRequestEntity,
    isBusy: Boolean,
    actions: ContactRequestUiCallbacks,
    avatarBitmap: SqlCompactBitmap?,
    avatarEmoji: String?,
) {
    // Keyed on requestKey and status: a status change recreates this state as null and the buttons
    // turn back on, while a tap that leaves the status unchanged keeps them off.
    val pendingAction = remember(request.requestKey, request.status) { mutableStateOf<String?>(null) }
    // Buttons are off while the caller is busy, while the callbacks are disabled, or while an
    // action from this card is still pending.
    val enabled = !isBusy && actions.isEnabled && pendingAction.value == null
    val pending = request.status == ContactRequestStatus.Pending.value
    val incoming = request.direction == ContactRequestDirection.Incoming.value
    // The action name is stored before the callback runs, so the next composition already sees the
    // card as pending.
    fun run(action: String, block: (ContactRequestEntity) -> Unit) {
        pendingAction.value = action
        block(request)
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(AlneMexGlassInset).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(AlneMexGlass), contentAlignment = Alignment.Center) {
                // A blank or whitespace-only emoji counts as none. A bitmap wins over an emoji,
                // and with neither the circle stays empty.
                val emoji = avatarEmoji?.trim()?.takeIf { it.isNotEmpty() }
                if (avatarBitmap != null) {
                    Image(avatarBitmap.bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else if (emoji != null) {
                    Text(emoji, style = MaterialTheme.typography.titleMedium)
                }
            }
            Column(Modifier.weight(1f)) {
                // When displayName is blank, the name falls back to knsDomain and then to the peer
                // address.
                Text(request.displayName.ifBlank { request.knsDomain ?: request.peerAddress }, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The second line shows knsDomain when present, else the address; both lines are
                // cut to one line with an ellipsis.
                Text(request.knsDomain ?: request.peerAddress, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            RequestStatusChip(request.status)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Branch order matters: pending together with incoming is tested first, so a pending
            // outgoing request falls through to retract.
            when {
                pending && incoming -> {
                    // The label composables receive the pendingAction state itself, not just the
                    // enabled flag.
                    Button(onClick = { run("accept", actions.accept) }, enabled = enabled) { AcceptRequestLabel(pendingAction) }
                    OutlinedButton(onClick = { run("reject", actions.reject) }, enabled = enabled) { RejectRequestLabel(pendingAction) }
                }
                pending -> OutlinedButton(onClick = { run("retract", actions.retract) }, enabled = enabled) { Text(alnemexText("Zurueckziehen")) }
                // Opening the chat sets no pending action and ignores pendingAction, so this
                // button stays enabled whenever the card is not busy and the callbacks are
                // enabled.
                request.status == ContactRequestStatus.Accepted.value ->
                    Button(onClick = { actions.openChat(request) }, enabled = !isBusy && actions.isEnabled) { Text(alnemexText("Zum Chat")) }
                else -> OutlinedButton(onClick = { run("delete", actions.delete) }, enabled = enabled) { Text(alnemexText("Entfernen")) }
            }
        }
    }
}
