/*
 * Shows a camera QR scanner with a centred aiming frame and a toolbar icon, and routes each
 * scanned value. In AddressOnly mode only a contact address for expectedAddressNetwork is
 * accepted; in the other mode the raw value goes through AlneMexQrCodeDispatcher, and each
 * accepted kind first dismisses the scanner and then goes to a callback or a deep-link inbox. A
 * rejected scan sets status, adds the raw value to ignoredQrValues and increments scannerResetKey,
 * and both of these are passed on to AuthQrScanner. The caller owns these three MutableStates, so
 * it can read or clear them.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.qr.ContactAddressOnlyQrFallbackPolicy
import com.alnemex.android.qr.AlneMexQrCodeDispatcher
import com.alnemex.android.qr.AlneMexQrCodeScanResult
import com.alnemex.android.ui.auth.AuthQrScanner
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * Every accepted scan calls onDismiss before its handler, so the scanner closes before the handler
 * runs.
 */
@Composable
internal fun ContactInviteScannerContent(
    hapticFeedback: HapticFeedback,
    scannerMode: ContactInviteScannerMode,
    expectedAddressNetwork: CoreNetwork,
    onDismiss: () -> Unit,
    onScannedAddress: (String) -> Unit,
    status: MutableState<String?>,
    scannerResetKey: MutableState<Int>,
    growthGeneralInviteMenuState: GrowthGeneralInviteMenuState,
    onDirectInviteScanned: (GrowthDirectInviteLink) -> Unit,
    onScannedInvite: (ContactInviteV2) -> Unit,
    onAuthQrScanned: (String) -> Unit,
    ignoredQrValues: MutableState<Set<String>>
) {
    // The handler is remembered against its inputs, so AuthQrScanner keeps the same lambda across
    // recompositions unless one of them changes. Every scan, accepted or not, starts with a
    // long-press haptic.
    val onScanned = remember(hapticFeedback, scannerMode, expectedAddressNetwork, onDismiss, onScannedAddress, status, scannerResetKey, growthGeneralInviteMenuState, onDirectInviteScanned, onScannedInvite, onAuthQrScanned) {
        { raw: String ->
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            // AddressOnly mode takes no invite, join or login code, so only a contact address for
            // expectedAddressNetwork is accepted.
            if (scannerMode == ContactInviteScannerMode.AddressOnly) {
                // Without a dispatch result, acceptedInput judges the raw text alone; null means
                // the text is not accepted.
                val scannedAddress = ContactAddressOnlyQrFallbackPolicy.acceptedInput(raw, expectedAddressNetwork)
                if (scannedAddress != null) {
                    onDismiss()
                    onScannedAddress(scannedAddress)
                } else {
                    // Rejected: the message is shown, and adding raw to the ignored set passes the
                    // scanner this value to skip. Bumping the reset key changes the resetKey given
                    // to AuthQrScanner.
                    status.value = alnemexText("Kontaktcode ist ungueltig.")
                    ignoredQrValues.value += raw
                    scannerResetKey.value += 1
                }
            } else {
                // The dispatcher chooses the kind; the branches below are checked in order, and
                // anything unmatched falls to else.
                when (val result = AlneMexQrCodeDispatcher.dispatch(raw)) {
                    AlneMexQrCodeScanResult.InstallInvite -> {
                        onDismiss()
                        // InstallInvite carries no data, so it only opens the general invite menu.
                        growthGeneralInviteMenuState.onOpenFromScan()
                    }
                    is AlneMexQrCodeScanResult.DirectInvite -> {
                        onDismiss()
                        onDirectInviteScanned(result.link)
                    }
                    is AlneMexQrCodeScanResult.ContactInvite ->
                        result.invite.takeIf { invite -> invite.isValidForContactScan() }?.let { invite ->
                            onDismiss()
                            // Only reached when isValidForContactScan passed; a failing invite
                            // takes the same rejection path as an invalid address.
                            onScannedInvite(invite)
                        } ?: run {
                            status.value = alnemexText("Kontaktcode ist ungueltig.")
                            ignoredQrValues.value += raw
                            scannerResetKey.value += 1
                        }
                    is AlneMexQrCodeScanResult.ContactInviteLink -> {
                        onDismiss()
                        // The raw link is queued in ContactInviteDeepLinkInbox instead of being
                        // parsed here.
                        ContactInviteDeepLinkInbox.offer(result.raw)
                    }
                    is AlneMexQrCodeScanResult.GroupJoin -> {
                        onDismiss()
                        // Group join links are likewise queued raw in their own inbox.
                        GroupJoinDeepLinkInbox.offer(result.raw)
                    }
                    is AlneMexQrCodeScanResult.Auth -> {
                        onDismiss()
                        // The whole raw string goes to the callback, not the dispatch result.
                        onAuthQrScanned(raw)
                    }
                    is AlneMexQrCodeScanResult.ContactAddress -> {
                        // Here the dispatch result is passed along with raw, so acceptedInput can
                        // use how the code was classified.
                        val scannedAddress = ContactAddressOnlyQrFallbackPolicy.acceptedInput(raw, expectedAddressNetwork, result)
                        if (scannedAddress != null) {
                            onDismiss()
                            onScannedAddress(scannedAddress)
                        } else {
                            status.value = alnemexText("Kontaktcode ist ungueltig.")
                            ignoredQrValues.value += raw
                            scannerResetKey.value += 1
                        }
                    }
                    // Any other scan may still be accepted as a plain contact address.
                    else -> {
                        // The same address check and rejection as the ContactAddress branch,
                        // applied to whatever else the dispatcher returned.
                        val scannedAddress = ContactAddressOnlyQrFallbackPolicy.acceptedInput(raw, expectedAddressNetwork, result)
                        if (scannedAddress != null) {
                            onDismiss()
                            onScannedAddress(scannedAddress)
                        } else {
                            status.value = alnemexText("Kontaktcode ist ungueltig.")
                            ignoredQrValues.value += raw
                            scannerResetKey.value += 1
                        }
                    }
                }
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Scanner errors go to a remembered empty lambda, so they change nothing on screen.
        AuthQrScanner(Modifier.fillMaxSize(), resetKey = scannerResetKey.value, ignoredRawValues = ignoredQrValues.value, onResult = onScanned, onError = remember { { _: String -> } })
        // A 210 dp rounded frame drawn over the camera to show where to aim.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(210.dp)
                .border(BorderStroke(2.dp, AlneMexMintGlow.copy(alpha = 0.82f)), RoundedCornerShape(24.dp))
        )
        // The icon is always shown as enabled.
        ContactCodeToolbarIcon(Modifier.align(Alignment.TopStart).padding(14.dp), enabled = true, description = alnemexText("Kontaktcode scannen"))
    }
}
