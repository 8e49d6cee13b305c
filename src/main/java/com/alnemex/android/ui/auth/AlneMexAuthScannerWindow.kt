/*
 * Shows a full-screen modal card for a running auth flow, driven only by the AlneMexAuthFlowState
 * passed in. The composable derives its flags, status text and origin label from that state. It
 * draws a dimmed scrim, a header with a close button, a central frame holding a spinner or icon,
 * the status line, an optional origin line and optional retry and close buttons. The retry and
 * close actions are handed back to the caller through onRetry and onDismiss. Two private helpers
 * turn error codes into user text and turn the link's service and apiBase into a short label.
 */
package com.alnemex.android.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.auth.AlneMexAuthFlowState
import com.alnemex.android.auth.AlneMexAuthWorkPhase
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.ui.theme.AlneMexPanel

import java.net.URI
import java.util.Locale

@Composable
fun AlneMexAuthScannerWindow(
    state: AlneMexAuthFlowState,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Nothing is shown while no auth flow is running.
    if (state is AlneMexAuthFlowState.Idle) return
    // Failed always offers retry, while ReturnFailed offers it only when its target is non-null.
    // Working, WaitingForWallet and Approved never show a retry button.
    val retryAvailable = state is AlneMexAuthFlowState.Failed ||
        (state is AlneMexAuthFlowState.ReturnFailed && state.target != null)
    // Working and Approved are not dismissable, so the close icon is disabled and no close button
    // is shown. The back gesture also does nothing in those states.
    val dismissAvailable = state is AlneMexAuthFlowState.WaitingForWallet ||
        state is AlneMexAuthFlowState.Failed ||
        state is AlneMexAuthFlowState.ReturnFailed
    // The lambda checks dismissAvailable itself, so a back gesture during Working or Approved
    // never reaches onDismiss.
    AlneMexGestureBackHandler { if (dismissAvailable) onDismiss() }
    // Every non-Idle variant carries a link. Idle has already returned above, but its branch keeps
    // this when expression exhaustive.
    val link = when (state) {
        AlneMexAuthFlowState.Idle -> null
        is AlneMexAuthFlowState.Working -> state.link
        is AlneMexAuthFlowState.WaitingForWallet -> state.link
        is AlneMexAuthFlowState.Approved -> state.link
        is AlneMexAuthFlowState.Failed -> state.link
        is AlneMexAuthFlowState.ReturnFailed -> state.link
    }
    val statusText = when (state) {
        AlneMexAuthFlowState.Idle -> ""
        is AlneMexAuthFlowState.Working -> when (state.phase) {
            // Signing and Approving map to the same text, so the user sees one message across both
            // phases.
            AlneMexAuthWorkPhase.RequestingChallenge -> alnemexText("Challenge wird angefordert...")
            AlneMexAuthWorkPhase.Signing -> alnemexText("Challenge empfangen. Approval wird signiert...")
            AlneMexAuthWorkPhase.Approving -> alnemexText("Challenge empfangen. Approval wird signiert...")
        }
        is AlneMexAuthFlowState.WaitingForWallet -> alnemexText("Wallet wird geladen. Bitte gleich erneut scannen.")
        is AlneMexAuthFlowState.Approved -> alnemexText("Login bestaetigt")
        is AlneMexAuthFlowState.Failed -> localizedAuthFailure(state.codeOrMessage)
        is AlneMexAuthFlowState.ReturnFailed -> alnemexText("Login bestaetigt, Ruecksprung fehlgeschlagen")
    }
    // Each state sets at most one of these three flags. WaitingForWallet counts as working, so it
    // shows the spinner; Idle never gets here.
    val isSuccess = state is AlneMexAuthFlowState.Approved
    val isError = state is AlneMexAuthFlowState.Failed || state is AlneMexAuthFlowState.ReturnFailed
    val isWorking = state is AlneMexAuthFlowState.Working || state is AlneMexAuthFlowState.WaitingForWallet
    // The near-opaque black scrim covers the whole screen behind the card. The test tag lets UI
    // tests find the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("alnemex-auth-scanner-window")
            .background(Color.Black.copy(alpha = 0.88f))
            .padding(horizontal = 18.dp, vertical = 24.dp),
    ) {
        // The card border, badge, frame, icons and status text all switch between the error color
        // and AlneMexMintGlow using the same isError flag.
        Surface(
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = AlneMexPanel,
            border = BorderStroke(1.dp, if (isError) MaterialTheme.colorScheme.error.copy(alpha = 0.38f) else AlneMexMintGlow.copy(alpha = 0.38f)),
        ) {
            Column(
                modifier = Modifier.navigationBarsPadding().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        modifier = Modifier.size(50.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = if (isError) MaterialTheme.colorScheme.error.copy(alpha = 0.12f) else AlneMexMintGlow.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, (if (isError) MaterialTheme.colorScheme.error else AlneMexMintGlow).copy(alpha = 0.30f)),
                    ) {
                        // The badge shows a check only for Approved and the scanner icon in every
                        // other state, failures included.
                        Icon(
                            imageVector = if (isSuccess) Icons.Filled.CheckCircle else Icons.Filled.QrCodeScanner,
                            contentDescription = null,
                            modifier = Modifier.padding(13.dp),
                            tint = if (isError) MaterialTheme.colorScheme.error else AlneMexMintGlow,
                        )
                    }
                    Column(Modifier.weight(1f)) {
                        Text(alnemexText("AlneMex Schluessel"), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                        Text(alnemexText("Webseite entsperren"), color = Color.White.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall)
                    }
                    // The button is disabled rather than hidden, so the header layout stays the
                    // same across states. The tint is dimmed to show that it is disabled.
                    IconButton(onClick = onDismiss, enabled = dismissAvailable) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = alnemexText("Scanner schliessen"),
                            tint = if (dismissAvailable) Color.White else Color.White.copy(alpha = 0.35f),
                        )
                    }
                }
                // The fixed 210dp frame keeps the card height steady while the state changes. It
                // holds a spinner while working, or a large icon otherwise.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(210.dp)
                        .border(2.dp, (if (isError) MaterialTheme.colorScheme.error else AlneMexMintGlow).copy(alpha = 0.72f), RoundedCornerShape(24.dp))
                        .background(Color.Black.copy(alpha = 0.48f), RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isWorking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(54.dp),
                            color = if (isError) MaterialTheme.colorScheme.error else AlneMexMintGlow,
                            strokeWidth = 4.dp,
                        )
                    } else {
                        Icon(
                            imageVector = if (isSuccess) Icons.Filled.CheckCircle else Icons.Filled.QrCodeScanner,
                            contentDescription = null,
                            modifier = Modifier.size(86.dp).alpha(0.92f),
                            tint = if (isError) MaterialTheme.colorScheme.error else AlneMexMintGlow,
                        )
                    }
                }
                Text(
                    text = statusText,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (isError) MaterialTheme.colorScheme.error else AlneMexMintGlow,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The origin line appears only when authDisplayOrigin returns a label. If link is
                // null, both arguments are null and nothing is drawn.
                authDisplayOrigin(link?.apiBase, link?.service)?.let { origin ->
                    Text(
                        text = origin,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.58f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The whole action row, spacer included, is left out when neither action applies.
                // Each button has weight 1f, so a single button fills the row and two buttons
                // split it in half.
                if (retryAvailable || dismissAvailable) {
                    Spacer(Modifier.size(2.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // ReturnFailed with a target shows both buttons, while ReturnFailed
                        // without one shows only the close button.
                        if (retryAvailable) {
                            Button(
                                onClick = onRetry,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(alnemexText("Erneut versuchen"))
                            }
                        }
                        if (dismissAvailable) {
                            OutlinedButton(
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(alnemexText("Scanner schliessen"))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The input is trimmed and lowercased with Locale.ROOT, so " AUTH_CHALLENGE_EXPIRED " still
 * matches the expired case regardless of the device locale. Any unknown code, or any free-text
 * message, falls back to the generic failure text, so raw server text is never shown.
 */
private fun localizedAuthFailure(codeOrMessage: String): String {
    return when (codeOrMessage.trim().lowercase(Locale.ROOT)) {
        "auth_link_incomplete" -> alnemexText("Login-Link unvollstaendig")
        "auth_challenge_expired" -> alnemexText("Login abgelaufen: Bitte auf der Webseite einen neuen QR-Code erzeugen.")
        "auth_wallet_not_allowed" -> alnemexText("Login nicht erlaubt: Dieses Wallet ist fuer diese Webseite nicht freigegeben.")
        "device_login_ticket_not_found" -> alnemexText("Login nicht mehr gueltig: Bitte auf der Webseite einen neuen QR-Code erzeugen.")
        "device_login_ticket_not_pending" -> alnemexText("Login nicht mehr offen: Bitte auf der Webseite einen neuen QR-Code erzeugen.")
        "device_login_approve_forbidden" -> alnemexText("Login-Link passt nicht mehr: Bitte den frischen QR-Code der Webseite scannen.")
        else -> alnemexText("Auth fehlgeschlagen")
    }
}

/**
 * The label joins the trimmed service name and the host of apiBase with " · ", dropping parts that
 * are missing or blank. If service is "pay" and the host is "api", the result is "pay · api".
 */
private fun authDisplayOrigin(apiBase: String?, service: String?): String? {
    val serviceName = service?.trim()?.takeIf { it.isNotEmpty() }
    // runCatching turns a malformed apiBase into null instead of throwing. URI.host is also null
    // for strings without an authority part, and the safe calls carry that null through.
    val host = apiBase?.let { runCatching { URI(it).host }.getOrNull() }?.trim()?.takeIf { it.isNotEmpty() }
    // distinct collapses a service name equal to the host, so "pay" and "pay" give just "pay"; the
    // comparison is case-sensitive. An empty join becomes null, so the caller draws no origin
    // line.
    return listOfNotNull(serviceName, host).distinct().joinToString(" · ").takeIf { it.isNotEmpty() }
}
