/*
 * Builds the body of the contact invite screen: an identity chip, then either an unavailable
 * message or two invite cards (Live and Public), then an optional progress row, status line and
 * fullscreen QR dialog. All shared state arrives as MutableState objects held by the caller. This
 * content reads generatingMode and linkModeInProgress to gate the buttons. Button taps go to the
 * openQr and shareShortLink callbacks, which are expected to update that state. The QR dialog
 * appears only after the caller sets fullscreenQrDeepLink, and dismissing it clears both that
 * value and fullscreenQrMode.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.wallet.WalletSummary

/**
 * Content of the contact invite shell. [openQr] and [shareShortLink] run the dialog's
 * QR and short-link flows for the given invite mode.
 */
@Composable
internal fun ColumnScope.ContactInviteShellContent(
    copy: ContactProfileHubCopy,
    identityName: String,
    avatarSqlBitmap: SqlCompactBitmap?,
    avatarEmoji: String?,
    contactEnabled: Boolean,
    hapticFeedback: HapticFeedback,
    wallet: WalletSummary?,
    status: MutableState<String?>,
    fullscreenQrMode: MutableState<ContactInviteV2Mode?>,
    fullscreenQrDeepLink: MutableState<String?>,
    generatingMode: MutableState<ContactInviteV2Mode?>,
    linkModeInProgress: MutableState<ContactInviteV2Mode?>,
    openQr: (ContactInviteV2Mode) -> Unit,
    shareShortLink: (ContactInviteV2Mode) -> Unit,
) {
    // The whole body scrolls vertically and carries the ExistingAlneMex route test tag, so UI
    // tests can find this screen. The 28.dp bottom padding keeps the last item clear of the edge
    // after scrolling.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag(ContactProfileHubRoute.ExistingAlneMex.testTag)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both flags test only for null, so any mode in progress counts as busy, whichever card
        // started it. For example, a Public link share in progress also disables the Live QR
        // button.
        val isGenerating = generatingMode.value != null
        val isLinkInProgress = linkModeInProgress.value != null
        // A blank identityName falls back to the compact form of the wallet address. With no
        // wallet, the name is an empty string. A name of only spaces counts as blank, so it also
        // uses the address.
        ContactProfileIdentityChip(
            copy,
            identityName.ifBlank { wallet?.address?.let { compactAddress(it) }.orEmpty() },
            avatarSqlBitmap,
            avatarEmoji,
        )
        // When contacts are disabled, only this message replaces the cards. The progress row,
        // status text and QR dialog below can still appear if their state is set.
        if (!contactEnabled) {
            Text(
                copy.get(ContactProfileHubTextKey.ContactFeatureUnavailable),
                color = Color.White.copy(alpha = 0.74f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The Live card has primary and secondary buttons. Both share one enabled rule, so
            // neither can start while a generation or a link share is running, which stops
            // overlapping requests. Each tap plays a long-press haptic before calling the flow
            // with ContactInviteV2Mode.Live.
            ContactInviteChoiceCard(
                copy = copy,
                badges = listOf(ContactProfileHubTextKey.InstantBadge, ContactProfileHubTextKey.ValidityBadge),
                titleKey = ContactProfileHubTextKey.InstantTitle,
                bodyKey = ContactProfileHubTextKey.InstantBody,
                primaryKey = ContactProfileHubTextKey.InstantQr,
                secondaryKey = ContactProfileHubTextKey.InstantLink,
                primaryAccessibilityKey = ContactProfileHubTextKey.InstantQrAccessibility,
                secondaryAccessibilityKey = ContactProfileHubTextKey.InstantLinkAccessibility,
                primaryActionId = ContactProfileHubActionId.ShowLiveQr,
                secondaryActionId = ContactProfileHubActionId.ShareLiveLink,
                primaryEnabled = !isGenerating && !isLinkInProgress,
                secondaryEnabled = !isGenerating && !isLinkInProgress,
                onPrimary = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    openQr(ContactInviteV2Mode.Live)
                },
                onSecondary = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    shareShortLink(ContactInviteV2Mode.Live)
                },
            )
            // The Public card mirrors the Live card but has three badges and passes
            // ContactInviteV2Mode.Public to the same two callbacks. It uses the same busy gating,
            // so taps on either card block the other card too.
            ContactInviteChoiceCard(
                copy = copy,
                badges = listOf(ContactProfileHubTextKey.LaterBadge, ContactProfileHubTextKey.DistanceBadge, ContactProfileHubTextKey.ShareBadge),
                titleKey = ContactProfileHubTextKey.RequestsTitle,
                bodyKey = ContactProfileHubTextKey.RequestsBody,
                primaryKey = ContactProfileHubTextKey.PublicQr,
                secondaryKey = ContactProfileHubTextKey.PublicLink,
                primaryAccessibilityKey = ContactProfileHubTextKey.PublicQrAccessibility,
                secondaryAccessibilityKey = ContactProfileHubTextKey.PublicLinkAccessibility,
                primaryActionId = ContactProfileHubActionId.ShowPublicQr,
                secondaryActionId = ContactProfileHubActionId.SharePublicLink,
                primaryEnabled = !isGenerating && !isLinkInProgress,
                secondaryEnabled = !isGenerating && !isLinkInProgress,
                onPrimary = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    openQr(ContactInviteV2Mode.Public)
                },
                onSecondary = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    shareShortLink(ContactInviteV2Mode.Public)
                },
            )
        }

        // One shared progress row covers both operations. It stays visible until the caller resets
        // both generatingMode and linkModeInProgress to null.
        if (isGenerating || isLinkInProgress) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                Text(
                    copy.get(ContactProfileHubTextKey.Preparing),
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The status text is shown exactly as the caller stored it, with no lookup in copy.
        // Setting it to null hides the line.
        status.value?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Only the deep link controls whether the dialog is shown. If fullscreenQrMode is still
        // null, the dialog falls back to Public wording. For example, a link with a null mode gets
        // the PublicQr title.
        fullscreenQrDeepLink.value?.let { deepLink ->
            val mode = fullscreenQrMode.value ?: ContactInviteV2Mode.Public
            // Title and accessibility text both come from the same resolved mode, so they always
            // match. Dismissing the dialog clears the link and the mode together, so a later open
            // cannot reuse a stale mode.
            AlneMexFullscreenQrDialog(
                deepLink = deepLink,
                title = copy.get(
                    if (mode == ContactInviteV2Mode.Live) {
                        ContactProfileHubTextKey.InstantQr
                    } else {
                        ContactProfileHubTextKey.PublicQr
                    },
                ),
                accessibility = copy.get(
                    if (mode == ContactInviteV2Mode.Live) {
                        ContactProfileHubTextKey.InstantQrAccessibility
                    } else {
                        ContactProfileHubTextKey.PublicQrAccessibility
                    },
                ),
                onDismiss = {
                    fullscreenQrDeepLink.value = null
                    fullscreenQrMode.value = null
                },
            )
        }
    }
}
