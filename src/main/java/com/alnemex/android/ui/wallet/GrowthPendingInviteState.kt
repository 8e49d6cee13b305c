/*
 * Draws a pending invite from the adapter: a title and body chosen by the preview state, the
 * verified owner, any error, a spinner while resolving, the consent line and one button per
 * offered action. Clicks go back only through the adapter's onAction or onDismiss. The two private
 * mappers turn actions and errors into copy texts.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.growth.GrowthPendingPreviewAction
import com.alnemex.android.growth.GrowthPendingPreviewError
import com.alnemex.android.growth.GrowthPendingPreviewState
import com.alnemex.android.i18n.ContactGrowthPendingInviteCopy

/** The invite waiting since install or an opened link: its state, the verified owner and its actions. */
@Composable
internal fun GrowthPendingInviteState(ui: GrowthPendingInviteUiAdapter) {
    val copy = ui.copy
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // SetupRequired and Ready have their own texts; every other state, Resolving included,
        // uses the general title and body.
        val (title, body) = when (ui.state) {
            GrowthPendingPreviewState.SetupRequired -> copy.setupTitle to copy.setupBody
            GrowthPendingPreviewState.Ready -> copy.detailsTitle to copy.detailsBody
            else -> copy.title to copy.body
        }
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The owner row appears when either the name or the avatar is known, so the avatar
        // composable may receive null.
        if (ui.verifiedOwnerDisplayName != null || ui.verifiedOwnerAvatar != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GrowthDirectInviteAvatar(ui.verifiedOwnerAvatar)
                Column {
                    ui.verifiedOwnerDisplayName?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                    ui.verifiedOwnerLabel?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        ui.error?.let { Text(pendingInviteErrorText(copy, it), color = MaterialTheme.colorScheme.error) }
        // The spinner shows only while the state is Resolving.
        if (ui.state == GrowthPendingPreviewState.Resolving) LoadingState()
        // The consent line shows whenever Connect is offered, above the buttons.
        if (GrowthPendingPreviewAction.Connect in ui.actions) Text(copy.consent, style = MaterialTheme.typography.bodySmall)
        // The first action is always the filled button, whichever it is; after it, Later is a text
        // button and the rest are outlined. Example: Connect, Decline, Later gives a filled
        // Connect, an outlined Decline and a text Later.
        ui.actions.forEachIndexed { index, action ->
            val label = pendingInviteActionLabel(copy, action)
            when {
                index == 0 -> Button(onClick = { ui.onAction(action) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                action == GrowthPendingPreviewAction.Later -> TextButton(onClick = { ui.onAction(action) }) { Text(label) }
                else -> OutlinedButton(onClick = { ui.onAction(action) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
        // With no actions offered, a Later button calls onDismiss instead of onAction.
        if (ui.actions.isEmpty()) TextButton(onClick = ui.onDismiss) { Text(copy.later) }
    }
}

/**
 * The when has no else, so a new action value does not compile until it gets a label here;
 * SetupIdentity reuses the setup title as its label.
 */
private fun pendingInviteActionLabel(copy: ContactGrowthPendingInviteCopy, action: GrowthPendingPreviewAction): String =
    when (action) {
        GrowthPendingPreviewAction.SetupIdentity -> copy.setupTitle
        GrowthPendingPreviewAction.Connect -> copy.connect
        GrowthPendingPreviewAction.Decline -> copy.decline
        GrowthPendingPreviewAction.Later -> copy.later
        GrowthPendingPreviewAction.Retry -> copy.retry
    }

/**
 * As with the action labels, every error value must be listed here for the expression to compile.
 */
private fun pendingInviteErrorText(copy: ContactGrowthPendingInviteCopy, error: GrowthPendingPreviewError): String =
    when (error) {
        GrowthPendingPreviewError.Expired -> copy.expired
        GrowthPendingPreviewError.Revoked -> copy.revoked
        GrowthPendingPreviewError.Consumed -> copy.consumed
        GrowthPendingPreviewError.Unknown -> copy.unknown
        GrowthPendingPreviewError.Transient -> copy.transient
    }
