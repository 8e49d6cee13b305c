/*
 * Shows a full-screen QR scanning overlay and routes each scanned value by the kind that
 * AlneMexQrCodeDispatcher reports. The scan handler first records the scan in caller-owned
 * MutableState. It then either dismisses the overlay and hands off to a callback or a deep-link
 * inbox, or writes a status text and bumps the reset key so the scanner starts again. The reset
 * key and the ignored values are read during composition and passed to AuthQrScanner, so any write
 * to them recomposes the scanner with the new values. A scan frame, an optional access-denied
 * panel, a hint pill and an icon are layered on top.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.growth.GrowthDirectInviteLink
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.qr.ContactAddressOnlyQrFallbackPolicy
import com.alnemex.android.qr.AlneMexQrCodeDispatcher
import com.alnemex.android.qr.AlneMexQrCodeScanResult
import com.alnemex.android.ui.auth.AuthQrScanner
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * The caller owns every MutableState passed in and animates authErrorScale and authErrorAlpha
 * itself. This composable only reads those two and writes the rest from the scan handler.
 */
@Composable
internal fun ChatKeyAccessOverlayContent(
    hapticFeedback: HapticFeedback,
    onDismiss: () -> Unit,
    growthGeneralInviteMenuState: GrowthGeneralInviteMenuState,
    onDirectInviteScanned: (GrowthDirectInviteLink) -> Unit,
    onScannedContactInvite: (ContactInviteV2) -> Unit,
    onAuthQrScanned: (String) -> Unit,
    expectedAddressNetwork: CoreNetwork,
    onScannedAddress: (String) -> Unit,
    isAccessDenied: Boolean,
    authScannerResetKey: MutableState<Int>,
    ignoredAuthQrValues: MutableState<Set<String>>,
    hasAuthScan: MutableState<Boolean>,
    authStatus: MutableState<String>,
    authErrorPulse: MutableState<Boolean>,
    authErrorScale: State<Float>,
    authErrorAlpha: State<Float>
) {
    Box(Modifier.fillMaxSize()) {
        // Reading .value here subscribes this composition, so each increment made below recomposes
        // and hands AuthQrScanner a new resetKey.
        val i = authScannerResetKey.value
        val by = ignoredAuthQrValues.value
        // The handler is rebuilt only when one of these keys changes. The MutableState holders are
        // captured directly, so the handler's writes still reach the caller's state.
        val authScanner: (String) -> Unit = remember(
            hapticFeedback,
            onDismiss,
            growthGeneralInviteMenuState,
            onDirectInviteScanned,
            onScannedContactInvite,
            onAuthQrScanned,
            expectedAddressNetwork,
            onScannedAddress
        ) {
            { rawValue: String ->
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                hasAuthScan.value = true
                // Adding the raw value makes the scanner skip this exact code from now on. Because
                // a Set is used, scanning the same value again leaves it unchanged: {"A"} + "A" is
                // still {"A"}.
                ignoredAuthQrValues.value = ignoredAuthQrValues.value + rawValue
                authStatus.value = alnemexText("QR erkannt. Login wird vorbereitet...")
                authErrorPulse.value = false
                // Each branch below handles one result kind. Every successful branch calls
                // onDismiss before handing off, so the overlay closes before the target screen or
                // inbox acts.
                val scanResult = AlneMexQrCodeDispatcher.dispatch(rawValue)
                // InstallInvite is compared by equality, while every other kind is matched by type
                // and then read for its payload.
                if (scanResult == AlneMexQrCodeScanResult.InstallInvite) {
                    onDismiss()
                    growthGeneralInviteMenuState.onOpenFromScan()
                } else if (scanResult is AlneMexQrCodeScanResult.DirectInvite) {
                    onDismiss()
                    onDirectInviteScanned(scanResult.link)
                } else if (scanResult is AlneMexQrCodeScanResult.ContactInvite) {
                    // takeIf yields null for an invite that fails isValidForContactScan, which
                    // sends it to the error branch instead of the callback.
                    val invite = scanResult.invite.takeIf { it.isValidForContactScan() }
                    if (invite != null) {
                        onDismiss()
                        onScannedContactInvite(invite)
                    } else {
                        authStatus.value = alnemexText("Kontaktcode ist ungueltig.")
                        // Incrementing the key, for example from 3 to 4, changes resetKey at the
                        // next composition so the scanner restarts. The rejected value stays in
                        // the ignored set.
                        authScannerResetKey.value = authScannerResetKey.value + 1
                    }
                } else if (scanResult is AlneMexQrCodeScanResult.ContactInviteLink) {
                    onDismiss()
                    // Only the raw string is queued, and the inbox's consumer interprets it.
                    ContactInviteDeepLinkInbox.offer(scanResult.raw)
                } else if (scanResult is AlneMexQrCodeScanResult.GroupJoin) {
                    onDismiss()
                    GroupJoinDeepLinkInbox.offer(scanResult.raw)
                } else if (scanResult is AlneMexQrCodeScanResult.Auth) {
                    authStatus.value = alnemexText("QR erkannt. Login wird vorbereitet...")
                    onDismiss()
                    onAuthQrScanned(rawValue)
                } else if (scanResult is AlneMexQrCodeScanResult.ContactAddress) {
                    // acceptedInput returns the address to use, or null when the scan is rejected
                    // for expectedAddressNetwork. A null result shows the invalid-contact status
                    // and resets the scanner.
                    val legacyAddress = ContactAddressOnlyQrFallbackPolicy.acceptedInput(rawValue, expectedAddressNetwork, scanResult)
                    if (legacyAddress != null) {
                        onDismiss()
                        onScannedAddress(legacyAddress)
                    } else {
                        authStatus.value = alnemexText("Kontaktcode ist ungueltig.")
                        authScannerResetKey.value = authScannerResetKey.value + 1
                    }
                } else if (scanResult is AlneMexQrCodeScanResult.Unknown) {
                    // Unrecognised codes may still be a plain contact address
                    val fallbackAddress = ContactAddressOnlyQrFallbackPolicy.acceptedInput(rawValue, expectedAddressNetwork, scanResult)
                    // A fallback match is treated exactly like a ContactAddress result.
                    if (fallbackAddress != null) {
                        onDismiss()
                        onScannedAddress(fallbackAddress)
                    } else {
                        authStatus.value = alnemexText("Login-Link nicht erkannt")
                        authScannerResetKey.value = authScannerResetKey.value + 1
                    }
                } else {
                    // Any result kind not matched above gets the same not-recognised status and
                    // reset as a rejected Unknown.
                    authStatus.value = alnemexText("Login-Link nicht erkannt")
                    authScannerResetKey.value = authScannerResetKey.value + 1
                }
            }
        }
        // This error callback ignores its argument and is remembered once, so the scanner gets the
        // same instance on every recomposition.
        val authScanner2: (String) -> Unit = remember { { _: String -> } }
        AuthQrScanner(
            Modifier.fillMaxSize(),
            resetKey = i,
            ignoredRawValues = by,
            onResult = authScanner,
            onError = authScanner2
        )
        // Scan frame
        Box(
            Modifier.align(Alignment.Center)
                .size(170.dp)
                .border(BorderStroke(2.dp, AlneMexMintGlow.copy(alpha = 0.82f)), RoundedCornerShape(22.dp))
        )
        // Scale and alpha are read from State inside this block, so each animation frame
        // recomposes the panel while isAccessDenied stays true.
        if (isAccessDenied) {
            Surface(
                modifier = Modifier.align(Alignment.Center).scale(authErrorScale.value).padding(horizontal = 18.dp),
                shape = RoundedCornerShape(22.dp),
                color = Color.Black.copy(alpha = 0.72f),
                border = BorderStroke(2.dp, AlneMexAuthErrorRed.copy(alpha = authErrorAlpha.value)),
                content = accessDeniedContent(authErrorAlpha)
            )
        }
        // A 999.dp corner radius exceeds half of any realistic height, which rounds the hint into
        // a pill.
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
            shape = RoundedCornerShape(999.dp),
            color = Color.Black.copy(alpha = 0.58f),
            content = { KeyAccessScanHint() }
        )
        // The icon is drawn last, so it sits above the scanner preview and the other layers.
        AlneMexKeyScanIcon(
            Modifier.align(Alignment.TopStart).padding(14.dp).size(34.dp),
            AlneMexMintGlow
        )
    }
}

/** The denied-access panel's text, fading with the error pulse. */
private fun accessDeniedContent(alpha: State<Float>): @Composable () -> Unit = {
    Text(
        alnemexText("Zugriff verweigert"),
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 16.dp),
        color = AlneMexAuthErrorRed.copy(alpha = alpha.value),
        style = MaterialTheme.typography.titleMedium,
    )
}
