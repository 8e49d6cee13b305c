/*
 * Compose pieces for the wallet root while no wallet is open: a brand header, a centered spinner,
 * a network chooser, the first screen with create and restore buttons, and the seed-phrase import
 * form. The onboarding and import screens both reuse the network selector and the spinner. While
 * busy, every control on those screens is disabled, so neither the network nor the input can
 * change mid-run and no second create or import can start. Each screen only reports clicks and
 * edits through its callbacks and shows whatever state the caller passes back in.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alnemex.android.R
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.ContactGrowthFirstRunCopy
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletSummary

/** The brand row above the wallet root's scrolling screens. */
@Composable
internal fun AppHeader() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The logo is decorative, with a null content description, because the app name beside it
        // already gives screen readers the text.
        Image(painterResource(R.drawable.alnemex_brand_logo), contentDescription = null, modifier = Modifier.size(32.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The spinner sits centered in a full-width band with 48dp above and below, so it stands apart
 * from the buttons it is placed under.
 */
@Composable
internal fun LoadingState() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * One chip is shown per network, and only the one equal to network is marked selected. A click
 * only reports the option, so the mark moves when the caller passes the new network back in.
 */
@Composable
internal fun AlneMexWalletNetworkSelector(network: CoreNetwork, onNetworkChange: (CoreNetwork) -> Unit, enabled: Boolean = true) {
    Text(alnemexText("Netzwerk"), style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chips follow the enum's declaration order, and each label is the entry's name as
        // written, not a localized text.
        CoreNetwork.entries.forEach { option ->
            FilterChip(
                selected = option == network,
                onClick = { onNetworkChange(option) },
                enabled = enabled,
                label = { Text(option.name) },
            )
        }
    }
}

/**
 * First screen without a wallet. The first-run copy and the saved-wallet hooks are handed in only
 * while the growth first run is active; without the copy the plain wallet texts show.
 */
@Composable
internal fun OnboardingState(
    busy: Boolean,
    network: CoreNetwork,
    onNetworkChange: (CoreNetwork) -> Unit,
    onCreateWallet: () -> Unit,
    onOpenRestoreChoices: () -> Unit,
    copy: ContactGrowthFirstRunCopy? = null,
    onActivateSavedWallet: (suspend () -> Boolean)? = null,
    onDeleteSavedWallet: (suspend (WalletSummary) -> Unit)? = null,
    onSavedWalletActivated: ((WalletSummary) -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Without first-run copy the heading and body are left out entirely, and the buttons fall
        // back to the plain wallet texts.
        if (copy != null) {
            Text(copy.identityCreateTitle, style = MaterialTheme.typography.headlineSmall)
            Text(copy.identityCreateBody, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        AlneMexWalletNetworkSelector(network, enabled = !busy, onNetworkChange = onNetworkChange)
        Button(onClick = onCreateWallet, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(copy?.identityCreateAction ?: alnemexText("Neue Wallet erstellen"))
        }
        OutlinedButton(onClick = onOpenRestoreChoices, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(copy?.identityRestoreAction ?: alnemexText("Wiederherstellen"))
        }
        // The spinner is appended below the disabled buttons rather than replacing them, so the
        // screen keeps its layout while busy.
        if (busy) LoadingState()
    }
}

/** Restores a wallet from its seed phrase. */
@Composable
internal fun ImportState(
    importText: String,
    busy: Boolean,
    network: CoreNetwork,
    onNetworkChange: (CoreNetwork) -> Unit,
    onImportTextChange: (String) -> Unit,
    onImportWallet: () -> Unit,
    onBack: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(alnemexText("Wallet importieren"), style = MaterialTheme.typography.headlineSmall)
        AlneMexWalletNetworkSelector(network, enabled = !busy, onNetworkChange = onNetworkChange)
        // Three minimum lines leave room for a multi-word phrase; the field is disabled while busy
        // so the text cannot change during an import.
        OutlinedTextField(
            value = importText,
            onValueChange = onImportTextChange,
            enabled = !busy,
            label = { Text(alnemexText("Seed Phrase")) },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        // The import button needs both an idle state and a non-blank phrase; for example, "   "
        // fails isNotBlank and keeps the button disabled.
        Button(onClick = onImportWallet, enabled = !busy && importText.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text(alnemexText("Importieren"))
        }
        // Back is also disabled while busy, so the screen cannot be left while an import is
        // running.
        TextButton(onClick = onBack, enabled = !busy) { Text(alnemexText("Zurueck")) }
        if (busy) LoadingState()
    }
}
