package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel

/**
 * Picks the trailing controls for one register entry from the state of its contact request.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.PublicContactRegisterEntryRowContent(
    contact: ContactEntity,
    request: ContactRequestEntity?,
    actionOverride: String?,
    isBusy: Boolean,
    actions: ContactRequestUiCallbacks,
    context: Context
) {
    // An override label replaces every button, so the row shows only that chip while the override
    // is set.
    if (actionOverride != null) {
        RequestStatusChip(actionOverride)
        return
    }
    when {
        // Requests that are missing or closed (rejected, retracted, expired) offer a new request.
        // This branch must stay first: it catches null, so later branches can read request.status.
        request == null ||
            request.status == ContactRequestStatus.Rejected.value ||
            request.status == ContactRequestStatus.Retracted.value ||
            request.status == ContactRequestStatus.Expired.value -> {
            // Every button is disabled while busy or while the callbacks report disabled.
            Button(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.sendToContact(contact)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Kontakt anfragen"))
            }
        }

        // Accepted is checked before direction, so both directions get chat and refresh.
        request.status == ContactRequestStatus.Accepted.value -> {
            Button(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.openChat(request)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Zum Chat"))
            }
            OutlinedButton(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.refreshContact(contact)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Bild neu laden"))
            }
        }

        // Only an outgoing pending request can be retracted. An incoming pending one shows just
        // its status, the same as the fallback.
        request.direction == ContactRequestDirection.Outgoing.value &&
            request.status == ContactRequestStatus.Pending.value -> {
            RequestStatusChip(request.status)
            OutlinedButton(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.retract(request)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Zurueckziehen"))
            }
        }

        request.direction == ContactRequestDirection.Incoming.value &&
            request.status == ContactRequestStatus.Pending.value ->
            RequestStatusChip(request.status)

        else -> RequestStatusChip(request.status)
    }
}

private fun Context.performPublicContactRegisterEntryRowHaptic() {
    AlneMexActionHaptics.perform(applicationContext, AlneMexHapticFeedbackChannel.General)
}
