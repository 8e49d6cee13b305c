/*
 * Renders the wallet's direct-invite flow in Jetpack Compose: a menu card that opens it, one
 * dialog whose content is chosen by the current GrowthDirectInviteDialogState, and helpers that
 * share or copy an invite link. The dialog keeps no state of its own. Each text edit, tab switch
 * or confirmation goes back through onStateChange or an action callback, and the caller passes in
 * the next state to show. Strings come from ContactGrowthDirectInviteCopy and its management
 * counterpart, and DirectInviteLayoutDirection wraps both the menu entry and the dialog so that
 * copy.isRtl mirrors the whole layout. The management view lists invite records per tab and blocks
 * bulk actions while a record is busy. The share and copy helpers return a success flag instead of
 * throwing.
 */
package com.alnemex.android.ui.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.DirectInviteSenderManagementItem
import com.alnemex.android.growth.DirectInviteSenderManagementPolicy
import com.alnemex.android.growth.DirectInviteSenderManagementStatus
import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy
import com.alnemex.android.i18n.alnemexText
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * A static local, so a new provided value recomposes everything under its provider instead of only
 * the readers; that fits a value that rarely changes.
 */
val LocalGrowthDirectInviteMenuState: ProvidableCompositionLocal<GrowthDirectInviteMenuState> =
  staticCompositionLocalOf {
    // A composition with no provider above it gets Disabled.
    GrowthDirectInviteMenuState.Disabled
  }

@Composable
fun GrowthDirectInviteMenuEntry() {
  val state = LocalGrowthDirectInviteMenuState.current
  // A null copy makes the entry render nothing, so the state's copy alone decides whether the menu
  // shows the card.
  val growthCopy = state.copy ?: return
  // The card sits inside the same direction wrapper as the dialog, so an RTL copy mirrors it too.
  DirectInviteLayoutDirection(copy = growthCopy) {
    AlneMexGrowthMoreDestinationCard(
      label = growthCopy.senderTitle,
      summary = growthCopy.senderBody,
      icon = Icons.Filled.PersonAdd,
      onClick = state.onInvite,
    )
  }
}

/**
 * Picks one dialog per state subtype. Results come out only through the callbacks; this function
 * never changes state itself.
 */
@Composable
fun GrowthDirectInviteDialog(
  state: GrowthDirectInviteDialogState,
  copy: ContactGrowthDirectInviteCopy,
  managementCopy: ContactGrowthDirectInviteManagementCopy,
  dismissLabel: String,
  retryLabel: String,
  displayNameRequiredMessage: String,
  displayNameInvalidMessage: String,
  shareEnabled: Boolean,
  localAvatar: GrowthDirectInviteAvatarUi?,
  verifiedOwnerAvatar: GrowthDirectInviteAvatarUi?,
  onStateChange: (GrowthDirectInviteDialogState) -> Unit,
  onNewInvite: () -> Unit,
  onCreate: (String, String) -> Unit,
  onShare: (DirectInviteProductResult.SenderActive) -> Unit,
  onCopy: (DirectInviteProductResult.SenderActive) -> Unit,
  onRefreshManagement: () -> Unit,
  onRevokeManagementItem: (DirectInviteSenderManagementItem) -> Unit,
  onRevokeAll: () -> Unit,
  onRevoke: (DirectInviteProductResult.SenderActive) -> Unit,
  onConnect: (DirectInviteProductResult.VerifiedPreview, String) -> Unit,
  onRetryHandoff: (DirectInviteProductResult.VerifiedPreview) -> Unit,
  onDismiss: () -> Unit,
) {
  // Everything below, including each AlertDialog, is laid out in the direction taken from
  // copy.isRtl.
  DirectInviteLayoutDirection(copy = copy) {
  // Creating, Revoking and Connecting show the non-dismissable busy dialog. The dialog leaves it
  // only when the caller swaps in another state.
  when (state) {
    is GrowthDirectInviteDialogState.Creating -> busyDialog(copy.senderTitle, copy.creating)
    is GrowthDirectInviteDialogState.Revoking -> busyDialog(copy.activeTitle, copy.revoking)
    is GrowthDirectInviteDialogState.Connecting -> busyDialog(copy.verifiedTitle, copy.connecting)
    is GrowthDirectInviteDialogState.SenderError -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        if (state.retryAvailable) {
          // Retry does not call onCreate directly. It returns to a fresh SenderDisclosure with its
          // default arguments, so the user sees the disclosure again before anything is created.
          TextButton(onClick = { onStateChange(GrowthDirectInviteDialogState.SenderDisclosure()) }) {
            // The retry button exists only when state.retryAvailable is true; otherwise the error
            // offers just dismiss.
            Text(copy.senderCreate)
          }
        }
      },
      dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
      title = { Text(copy.senderTitle) },
      text = { Text(state.message) },
      containerColor = Color.Black,
      tonalElevation = 0.dp,
    )
    is GrowthDirectInviteDialogState.RevokeError -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(onClick = { onRevoke(state.active) }) { Text(copy.revoke) }
      },
      dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
      title = { Text(copy.activeTitle) },
      text = { Text(state.message) },
      containerColor = Color.Black,
      tonalElevation = 0.dp,
    )
    is GrowthDirectInviteDialogState.ConnectStatus ->
      if (state.resumeCapability != null) {
        // With a resume capability the status dialog gets a retry that passes that capability to
        // onRetryHandoff. Without one it falls back to the plain status dialog, whose only action
        // dismisses.
        AlertDialog(
          onDismissRequest = onDismiss,
          confirmButton = {
            TextButton(onClick = { onRetryHandoff(state.resumeCapability) }) { Text(retryLabel) }
          },
          dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
          title = { Text(copy.verifiedTitle) },
          text = { Text(state.message) },
          containerColor = Color.Black,
          tonalElevation = 0.dp,
        )
      } else {
        // statusDialog puts the dismiss action in the confirm slot, so this variant has one
        // button.
        statusDialog(copy.verifiedTitle, state.message, dismissLabel, onDismiss)
      }
    // Revoked shows copy.revoked as both the title and the message.
    GrowthDirectInviteDialogState.Revoked -> statusDialog(
      title = copy.revoked,
      message = copy.revoked,
      dismissLabel = dismissLabel,
      onDismiss = onDismiss,
    )
    is GrowthDirectInviteDialogState.SenderDisclosure -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(onClick = { onCreate(state.displayName.trim(), state.recipientLabel.trim()) }) {
          // Both fields are trimmed before onCreate, so " Ana " reaches the callback as "Ana". The
          // state itself keeps the untrimmed text.
          Text(copy.senderCreate)
        }
      },
      modifier = Modifier.imePadding(),
      dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
      title = { Text(copy.senderTitle) },
      text = {
        Column(
          modifier = Modifier.verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // localAvatar may be null; GrowthDirectInviteAvatar receives it as is.
          GrowthDirectInviteAvatar(localAvatar)
          // The disclosure and the share warning form one Text separated by a blank line, so they
          // scroll together inside the column.
          Text("${copy.senderDisclosure}\n\n${copy.shareWarning}")
          // Each keystroke builds a copied state with the new value and sends it out. The field
          // shows the new text only after the caller feeds that state back.
          OutlinedTextField(
            value = state.displayName,
            onValueChange = { value -> onStateChange(state.copy(displayName = value)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
          )
          // The recipient label works the same way as the display name field and has no validation
          // here.
          OutlinedTextField(
            value = state.recipientLabel,
            onValueChange = { value -> onStateChange(state.copy(recipientLabel = value)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
          )
        }
      },
      containerColor = Color.Black,
      tonalElevation = 0.dp,
    )
    is GrowthDirectInviteDialogState.Active -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        Row {
          // Share needs both the global shareEnabled flag and a share target recorded in the
          // state. Revoke is always offered.
          if (shareEnabled && state.hasAndroidShareTarget) {
            TextButton(onClick = { onShare(state.active) }) { Text(copy.share) }
          }
          // Revoking calls onRevoke with the same active invite that is shown; moving to the
          // Revoking state is left to the caller.
          TextButton(onClick = { onRevoke(state.active) }) { Text(copy.revoke) }
        }
      },
      dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
      title = { Text(copy.activeTitle) },
      text = {
        val active = state.active
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // The body text comes before the link field, and the identity details follow it.
          Text(copy.activeBody)
          // Read-only with a no-op change handler, so the link can be selected and copied by the
          // user but not edited. singleLine false lets a long URL wrap.
          OutlinedTextField(
            value = active.url,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            singleLine = false,
          )
          // The identity, name, slot count and expiry lines are grouped with tighter spacing than
          // the outer column.
          Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("${copy.identityLabel}: ${active.identityFingerprintHash}")
            Text("${copy.nameLabel}: ${active.displayName}")
            // The cap in this text is fixed at 20: with 3 slots in use it reads "3/20". The
            // management header uses the same fixed denominator.
            Text("${copy.activeSlots}: ${state.activeSlotCount}/20")
            // Expiry appears only when expiresAtMillis is set. It is formatted with the default
            // locale and time zone.
            active.expiresAtMillis?.let { expiresAt ->
              Text("${copy.activeExpires}: ${DateFormat.getDateTimeInstance().format(Date(expiresAt))}")
            }
          }
          // The share warning is shown only when sharing is enabled, matching the share button's
          // own guard.
          if (shareEnabled) {
            Text(copy.shareWarning, color = MaterialTheme.colorScheme.onSurfaceVariant)
          }
        }
      },
      containerColor = Color.Black,
      tonalElevation = 0.dp,
    )
    is GrowthDirectInviteDialogState.Management -> GrowthDirectInviteManagementDialog(
      state = state,
      copy = copy,
      managementCopy = managementCopy,
      dismissLabel = dismissLabel,
      shareEnabled = shareEnabled,
      onStateChange = onStateChange,
      onNewInvite = onNewInvite,
      onShare = onShare,
      onCopy = onCopy,
      onRefresh = onRefreshManagement,
      onRevoke = onRevokeManagementItem,
      onRevokeAll = onRevokeAll,
      onDismiss = onDismiss,
    )
    is GrowthDirectInviteDialogState.ConnectDisclosure -> AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        val resolvedDisplayName = runCatching { DisplayName(state.localDisplayName.trim()) }.getOrNull()
        TextButton(
          onClick = { onConnect(state.preview, resolvedDisplayName!!.value) },
          enabled = resolvedDisplayName != null,
        ) { Text(copy.createContact) }
      },
      modifier = Modifier.imePadding(),
      dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
      title = { Text(copy.verifiedTitle) },
      text = {
        val localDisplayName = state.localDisplayName.trim()
        val localDisplayNameResult = runCatching { DisplayName(localDisplayName) }
        val identity = state.preview.identity
        Column(
          modifier = Modifier.verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // The avatar and the remote identity details sit side by side, top-aligned.
          Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // verifiedOwnerAvatar may be null and is passed through unchanged.
            GrowthDirectInviteAvatar(verifiedOwnerAvatar)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
              // Each identity line is optional; a missing public name leaves its line out.
              identity.publicName?.let { remoteName ->
                Text(
                  "${alnemexText("Öffentlicher Name")}: $remoteName",
                  color = Color.White,
                  style = MaterialTheme.typography.bodySmall,
                )
              }
              // Blank fingerprints are dropped as well as null ones, so an empty value never
              // produces a bare label.
              identity.identityFingerprintHash?.takeIf { !it.isNullOrBlank() }?.let { fingerprint ->
                Text("ALNEMEX-ID: $fingerprint", color = Color.White)
              }
              // The handshake phrase follows the same rule: null or blank hides the line.
              identity.handshakeCodePhrase?.takeIf { !it.isNullOrBlank() }?.let { phrase ->
                Text("ALNEMEX NFC Handshake phrase: $phrase", color = Color.White)
              }
              // The trust note is always shown, whatever identity fields are present.
              Text(copy.trustBinding, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
          }
          // isError flags two cases: raw text that differs from its trimmed form, and a trimmed
          // name that DisplayName rejects by throwing.
          OutlinedTextField(
            value = state.localDisplayName,
            onValueChange = { value ->
              onStateChange(state.copyWithName(value))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(alnemexText("Dein Kontaktname")) },
            isError = state.localDisplayName != localDisplayName || localDisplayNameResult.isFailure,
            singleLine = true,
          )
          // The trust-name hint stays visible even while an error message is shown below it.
          Text(copy.trustName, color = MaterialTheme.colorScheme.onSurfaceVariant)
          // The whitespace message wins over the required message. For example, " Ana" shows
          // displayNameInvalidMessage even if DisplayName would accept "Ana".
          when {
            // The confirm button checks only the trimmed value, so in the case above it stays
            // enabled while this message shows.
            state.localDisplayName != localDisplayName -> Text(displayNameInvalidMessage, color = Color(0xFFF1D8A0))
            // This branch runs only when the text has no edge whitespace and the DisplayName
            // constructor threw, for example on an empty field.
            localDisplayNameResult.isFailure -> Text(displayNameRequiredMessage, color = Color(0xFFF1D8A0))
          }
          // The risk note closes the dialog body in every case.
          Text(copy.trustRisk, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      },
      containerColor = Color.Black,
      tonalElevation = 0.dp,
    )
  }
  }
}

/**
 * Draws one record with its label, status, optional expiry, and either a busy indicator or the
 * actions the record allows.
 */
@Composable
private fun DirectInviteManagementRow(
  item: DirectInviteSenderManagementItem,
  copy: ContactGrowthDirectInviteCopy,
  managementCopy: ContactGrowthDirectInviteManagementCopy,
  shareEnabled: Boolean,
  isBusy: Boolean,
  onShare: (DirectInviteProductResult.SenderActive) -> Unit,
  onCopy: (DirectInviteProductResult.SenderActive) -> Unit,
  onRevoke: (DirectInviteSenderManagementItem) -> Unit,
) {
  // Share and copy need a SenderActive value, so a record that does not convert leaves those two
  // buttons out.
  val active = item.asSenderActive()
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = 6.dp),
    verticalArrangement = Arrangement.spacedBy(5.dp),
  ) {
    // A record without a recipient label falls back to the generic previous-invite text.
    Text(
      item.recipientLabel ?: managementCopy.previousInvite,
      color = Color.White,
      style = MaterialTheme.typography.titleMedium,
    )
    // The status enum is mapped to text by directInviteManagementStatusLabel.
    Text(
      directInviteManagementStatusLabel(item.status, copy, managementCopy),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    // Expiry uses the same default-locale format as the active dialog.
    item.expiresAtMillis?.let { expiresAt ->
      Text(
        "${copy.activeExpires}: ${DateFormat.getDateTimeInstance().format(Date(expiresAt))}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    // While the record's id is in the busy set, the indicator replaces all buttons, so nothing can
    // be pressed twice.
    if (isBusy) {
      Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The indicator is indeterminate and paired with the revoking text.
        CircularProgressIndicator()
        Text(copy.revoking)
      }
    } else {
      // Each button below has its own guard, so the row can end up with no buttons at all.
      Row {
        // Share requires a convertible record, the record's canShare flag and the global
        // shareEnabled flag.
        if (active != null && item.canShare && shareEnabled) {
          TextButton(onClick = { onShare(active) }) { Text(copy.share) }
        }
        // Copy is gated by shareEnabled too, not only by canCopy.
        if (active != null && item.canCopy && shareEnabled) {
          TextButton(onClick = { onCopy(active) }) { Text(managementCopy.copy) }
        }
        // Revoke depends only on canRevoke; it works even when sharing is disabled or the record
        // does not convert.
        if (item.canRevoke) {
          TextButton(onClick = { onRevoke(item) }) { Text(copy.revoke) }
        }
      }
    }
  }
}

/**
 * An empty onDismissRequest and an empty confirm slot mean back presses and outside taps do
 * nothing; the dialog goes away only when the state changes.
 */
@Composable
private fun busyDialog(title: String, message: String) {
  AlertDialog(
    onDismissRequest = {},
    title = { Text(title) },
    text = {
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // The indicator and message share a row, with the message padded 12dp from it.
        CircularProgressIndicator()
        Text(message, modifier = Modifier.padding(start = 12.dp))
      }
    },
    confirmButton = {},
    containerColor = Color.Black,
    tonalElevation = 0.dp,
  )
}

/**
 * The when expression must cover every enum value, so adding a status makes this fail to compile
 * until it gets a label.
 */
private fun directInviteManagementStatusLabel(
  status: DirectInviteSenderManagementStatus,
  copy: ContactGrowthDirectInviteCopy,
  managementCopy: ContactGrowthDirectInviteManagementCopy,
): String =
  when (status) {
    // Active and Expired use alnemexText lookups instead of fields of either copy object.
    DirectInviteSenderManagementStatus.Active -> alnemexText("Aktiv")
    DirectInviteSenderManagementStatus.Claimed -> managementCopy.statusClaimed
    // Revoking, Revoked, Recovery and Security reuse the main copy's strings rather than
    // management ones.
    DirectInviteSenderManagementStatus.Revoking -> copy.revoking
    DirectInviteSenderManagementStatus.Revoked -> copy.revoked
    DirectInviteSenderManagementStatus.Expired -> alnemexText("Abgelaufen")
    DirectInviteSenderManagementStatus.Recovery -> copy.senderRecovery
    DirectInviteSenderManagementStatus.Security -> copy.securityError
  }

/**
 * Shows either the revoke-all confirmation or the tabbed list of records. The selected tab,
 * notice, busy set and confirmation flag are all read from the state.
 */
@Composable
private fun GrowthDirectInviteManagementDialog(
  state: GrowthDirectInviteDialogState.Management,
  copy: ContactGrowthDirectInviteCopy,
  managementCopy: ContactGrowthDirectInviteManagementCopy,
  dismissLabel: String,
  shareEnabled: Boolean,
  onStateChange: (GrowthDirectInviteDialogState) -> Unit,
  onNewInvite: () -> Unit,
  onShare: (DirectInviteProductResult.SenderActive) -> Unit,
  onCopy: (DirectInviteProductResult.SenderActive) -> Unit,
  onRefresh: () -> Unit,
  onRevoke: (DirectInviteSenderManagementItem) -> Unit,
  onRevokeAll: () -> Unit,
  onDismiss: () -> Unit,
) {
  // The confirmation replaces the list entirely. Dismissing it or pressing its cancel button sends
  // the same state with the flag cleared.
  if (state.confirmRevokeAll) {
    AlertDialog(
      onDismissRequest = { onStateChange(state.copy(confirmRevokeAll = false)) },
      title = { Text(managementCopy.revokeAll) },
      text = { Text(managementCopy.revokeAllConfirm) },
      confirmButton = {
        TextButton(onClick = onRevokeAll) { Text(managementCopy.revokeAll) }
      },
      dismissButton = {
        TextButton(onClick = { onStateChange(state.copy(confirmRevokeAll = false)) }) {
          Text(dismissLabel)
        }
      },
      containerColor = Color.Black,
      tonalElevation = 0.dp,
    )
    // The return stops the list dialog from being composed at the same time, so only one dialog is
    // on screen.
    return
  }
  // The tab decides which snapshot list is shown. Both come from the same snapshot, so switching
  // tabs needs no reload.
  val items = when (state.selectedTab) {
    GrowthDirectInviteManagementTab.Active -> state.snapshot.activeItems
    GrowthDirectInviteManagementTab.History -> state.snapshot.historyItems
  }
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(copy.senderTitle) },
    text = {
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Text(managementCopy.help)
        // The two tab buttons and the slot counter share one row; the Spacer with weight 1 pushes
        // the counter to the end.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
          TextButton(
            onClick = { onStateChange(state.copy(selectedTab = GrowthDirectInviteManagementTab.Active)) },
          ) { Text(managementCopy.activeTab) }
          TextButton(
            onClick = { onStateChange(state.copy(selectedTab = GrowthDirectInviteManagementTab.History)) },
          ) { Text(managementCopy.historyTab) }
          // The weight takes all free width, leaving the counter flush at the far edge.
          Spacer(Modifier.weight(1f))
          Text(
            "${state.snapshot.activeSlotCount}/20",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
          )
        }
        // A null or blank notice shows nothing.
        state.notice?.takeIf { it.isNotBlank() }?.let { notice ->
          Text(
            notice,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // The refreshing row appears above the list, and the list stays visible during a refresh.
        if (state.refreshing) {
          Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            CircularProgressIndicator()
            Text(alnemexText("Aktualisieren"))
          }
        }
        // Each tab has its own empty-list message.
        if (items.isEmpty()) {
          Text(
            if (state.selectedTab == GrowthDirectInviteManagementTab.Active) {
              managementCopy.emptyActive
            } else {
              managementCopy.emptyHistory
            },
          )
        } else {
          // isBusy is worked out per record from busyRecordIds, so one revoke in progress affects
          // only its own row.
          items.forEachIndexed { index, item ->
            DirectInviteManagementRow(
              item = item,
              copy = copy,
              managementCopy = managementCopy,
              shareEnabled = shareEnabled,
              isBusy = item.recordId in state.busyRecordIds,
              onShare = onShare,
              onCopy = onCopy,
              onRevoke = onRevoke,
            )
            // Dividers go only between rows: three records give two dividers.
            if (index != items.lastIndex) HorizontalDivider()
          }
        }
      }
    },
    confirmButton = {
      Row(verticalAlignment = Alignment.Top) {
        // A new invite needs sharing enabled and the policy's canCreate to approve the current
        // snapshot.
        if (shareEnabled && DirectInviteSenderManagementPolicy.canCreate(state.snapshot)) {
          TextButton(onClick = onNewInvite) { Text(managementCopy.newInvite) }
        }
        // The revoke-all button appears only when there are revocable ids. It only opens the
        // confirmation, clearing any notice; onRevokeAll runs from that confirmation.
        if (state.snapshot.revocableRecordIds.isNotEmpty()) {
          // It is disabled while any record is busy, so a bulk revoke cannot overlap a single one.
          TextButton(
            onClick = {
              onStateChange(state.copy(notice = null, confirmRevokeAll = true))
            },
            enabled = state.busyRecordIds.isEmpty(),
          ) { Text(managementCopy.revokeAll) }
        }
      }
    },
    dismissButton = {
      Row(verticalAlignment = Alignment.Top) {
        // Refresh is blocked while a refresh is running or a record is busy.
        TextButton(
          onClick = onRefresh,
          enabled = !state.refreshing && state.busyRecordIds.isEmpty(),
        ) { Text(managementCopy.refresh) }
        // Close calls onDismiss directly and sends no state change.
        TextButton(onClick = onDismiss) { Text(dismissLabel) }
      }
    },
    containerColor = Color.Black,
    tonalElevation = 0.dp,
  )
}

@Composable
private fun statusDialog(
  title: String,
  message: String,
  dismissLabel: String,
  onDismiss: () -> Unit,
) {
  // The only button calls onDismiss, the same as a back press or an outside tap.
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(title) },
    text = { Text(message) },
    confirmButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
    containerColor = Color.Black,
    tonalElevation = 0.dp,
  )
}

/**
 * Returns true when the chooser was started. Any exception from building or launching the intent
 * is caught, shows a short shareUnavailable toast, and returns false.
 */
internal fun launchDirectInviteShare(
  context: Context,
  copy: ContactGrowthDirectInviteCopy,
  value: DirectInviteProductResult.SenderActive,
) = runCatching {
  // A plain-text SEND intent carries the share body and the URL on separate lines.
  val intent = Intent(Intent.ACTION_SEND).apply {
    type = "text/plain"
    putExtra(Intent.EXTRA_TEXT, "${copy.shareBody}\n${value.url}")
  }
  // A chooser is launched instead of the intent itself, so the user picks the target app each
  // time.
  context.startActivity(Intent.createChooser(intent, copy.shareChooserTitle))
}.onFailure {
  Toast.makeText(context, copy.shareUnavailable, Toast.LENGTH_SHORT).show()
}.isSuccess

/**
 * Returns true after the URL is on the clipboard and the copied toast is shown. A failure,
 * including a failed cast of the clipboard service, returns false without a toast.
 */
internal fun copyDirectInviteUrl(
  context: Context,
  copy: ContactGrowthDirectInviteCopy,
  managementCopy: ContactGrowthDirectInviteManagementCopy,
  value: DirectInviteProductResult.SenderActive,
) = runCatching {
  // The as cast throws if the service is not a ClipboardManager, and runCatching turns that into
  // false.
  val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  // The sender title is the clip's label; the clip text is only the URL.
  clipboard.setPrimaryClip(ClipData.newPlainText(copy.senderTitle, value.url))
  Toast.makeText(context, managementCopy.copied, Toast.LENGTH_SHORT).show()
}.isSuccess

/**
 * Builds a new ConnectDisclosure from the same preview and the new raw name. The name is not
 * trimmed here; trimming and validation happen when the dialog is drawn.
 */
internal fun GrowthDirectInviteDialogState.ConnectDisclosure.copyWithName(
  name: String,
): GrowthDirectInviteDialogState.ConnectDisclosure =
  GrowthDirectInviteDialogState.ConnectDisclosure(preview, name)

/**
 * Provides RTL or LTR from copy.isRtl to everything in content. Callers that wrap a dialog with it
 * get mirrored rows and buttons inside it.
 */
@Composable
private fun DirectInviteLayoutDirection(
  copy: ContactGrowthDirectInviteCopy,
  content: @Composable () -> Unit,
) {
  // The provider sets the direction explicitly in both cases, so LTR copy stays left-to-right even
  // inside an RTL parent.
  CompositionLocalProvider(
    LocalLayoutDirection provides if (copy.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    content = content,
  )
}
