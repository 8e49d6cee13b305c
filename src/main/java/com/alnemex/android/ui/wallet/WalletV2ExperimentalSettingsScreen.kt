/*
 * Shows the experimental Wallet V2 gate for one wallet and offers at most one mutation. The gate
 * resolution is loaded from the repository whenever no request is busy.
 * WalletV2ExperimentalSettingsPresentationPolicy then turns it, together with whether a wallet is
 * present and whether it is authorized, into the notices, capability rows and available mutations.
 * The busy flag, the status text and both acknowledgement flags live here and are handed to
 * WalletV2ExperimentalSettingsButton. When the busy flag returns to false, the effect below
 * reloads the resolution.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.security.AlneMexPrivilegedWalletAuthorization
import com.alnemex.android.security.AlneMexPrivilegedWalletCapability
import com.alnemex.android.security.AlneMexSensitiveActionAuthorizer
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.wallet.WalletV2ExperimentalGateResolution
import kotlin.coroutines.cancellation.CancellationException

/**
 * The experimental Wallet V2 settings: the build's catalog with each capability's status, and the
 * permanent activation, which only wallets that security/AlneMexPrivilegedWalletAuthorization names
 * are offered; every other wallet sees the authorization notice.
 */
@Composable
internal fun WalletV2ExperimentalSettingsScreen(
    repository: WalletRepository,
    wallet: WalletSummary?,
    sensitiveActionAuthorizer: AlneMexSensitiveActionAuthorizer?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while a request runs. Its change back to false is a key of the reload effect below.
    val isBusy = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // Activation and addition acceptance each have their own flag, so ticking one box doesn't tick
    // the other.
    val riskAcknowledged = remember { mutableStateOf(false) }
    val additionsAcknowledged = remember { mutableStateOf(false) }
    val confirmation = remember { mutableStateOf<WalletV2ExperimentalConfirmation?>(null) }
    // Stays null until the first load succeeds. While it is null, everything below the title row
    // is hidden.
    var resolution by remember { mutableStateOf<WalletV2ExperimentalGateResolution?>(null) }
    // Reloaded after each finished request, so a granted activation shows at once.
    LaunchedEffect(repository, isBusy.value) {
        // When the flag turns true the effect restarts too, but it loads nothing until the flag
        // turns false again.
        if (!isBusy.value) {
            val result = runCatching { repository.walletV2ExperimentalGateResolution() }
            // Cancellation is rethrown, so a restarted or abandoned effect isn't shown as an
            // error. Any other failure puts its message into the status, or the exception text
            // when there is no message.
            result.exceptionOrNull()?.let { error ->
                if (error is CancellationException) throw error
                statusMessage.value = error.message ?: error.toString()
            }
            // On failure this sets the resolution back to null, clearing any earlier successful
            // load.
            resolution = result.getOrNull()
        }
    }
    // Recomputed on every recomposition from the wallet address. With no wallet, the address
    // passed is null.
    val activationAuthorized = AlneMexPrivilegedWalletAuthorization.permits(
        AlneMexPrivilegedWalletCapability.WalletV2ExperimentalActivation,
        wallet?.address,
    )
    // Rebuilt only when the repository or the authorizer changes. Without an authorizer it is
    // null, and requestMutation treats that like an unauthorized wallet.
    val authorizationRequest = remember(repository, sensitiveActionAuthorizer) {
        sensitiveActionAuthorizer?.let { walletV2ExperimentalAuthorizationRequest(context, it, repository) }
    }
    AlneMexGestureBackHandler(onBack = onBack)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { `ComposableSingletons$WalletV2ExperimentalSettingsUiKt`.lambda_3() }
            Text(alnemexText(WalletV2ExperimentalSettingsText.Title), style = MaterialTheme.typography.titleLarge)
        }
        // Until a resolution exists, only the title row and any status text appear. return@Column
        // ends just the column's content.
        val current = resolution ?: run {
            statusMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            return@Column
        }
        // Everything shown from here on comes from this presentation, not from the raw resolution.
        val presentation = WalletV2ExperimentalSettingsPresentationPolicy.resolve(current, wallet != null, activationAuthorized)
        Text(alnemexText(presentation.overallStatusSource))
        if (presentation.showNoIdentity) Text(alnemexText(WalletV2ExperimentalSettingsText.NoIdentity))
        if (presentation.showIntegrityFailure) Text(alnemexText(WalletV2ExperimentalSettingsText.IntegrityFailed))
        if (presentation.showEmergencyPause) Text(alnemexText(WalletV2ExperimentalSettingsText.EmergencyPause))
        Text(alnemexText(WalletV2ExperimentalSettingsText.FeaturesTitle), style = MaterialTheme.typography.titleMedium)
        presentation.capabilities.forEach { entry ->
            Text(alnemexText(entry.titleSource) + ": " + alnemexText(entry.statusSource))
        }
        // Only the first available mutation is offered, even if the policy returns more than one.
        val mutation = presentation.availableMutations.firstOrNull()
        if (mutation != null) {
            val isActivation = mutation == WalletV2ExperimentalMutation.Activate
            // Activation shows the risk warning plus the irreversibility warning. Addition
            // acceptance shows only the consent text. Both use the same acknowledgement label.
            Text(alnemexText(if (isActivation) WalletV2ExperimentalSettingsText.RiskWarning else WalletV2ExperimentalSettingsText.FutureConsent))
            if (isActivation) Text(alnemexText(WalletV2ExperimentalSettingsText.IrreversibleWarning))
            // Picks which of the two flags the checkbox reads and writes.
            val acknowledged = if (isActivation) riskAcknowledged else additionsAcknowledged
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = acknowledged.value, onCheckedChange = { acknowledged.value = it })
                Text(alnemexText(WalletV2ExperimentalSettingsText.RiskAcknowledgement))
            }
            // The button exists only once the matching box is ticked.
            if (acknowledged.value) {
                WalletV2ExperimentalSettingsButton(
                    presentation, scope, repository, activationAuthorized, authorizationRequest,
                    riskAcknowledged, additionsAcknowledged, isActivation, isBusy, confirmation, statusMessage,
                )
            }
        }
        // Errors from loading and from requests both end up here, below the rest of the content.
        statusMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
