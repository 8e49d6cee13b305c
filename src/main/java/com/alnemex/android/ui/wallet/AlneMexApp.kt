@file:JvmName("AlneMexAppRootKt")

package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.R
import com.alnemex.android.auth.AuthGatewayClient
import com.alnemex.android.chat.MessagingLiquiditySettingsStore
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.games.pong.AlneMexPongActivity
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.security.AlneMexSensitiveActionAuthorizer
import com.alnemex.android.wallet.CreatedWallet
import com.alnemex.android.wallet.KaspaFeePolicySettingsStore
import com.alnemex.android.wallet.KaspaNodeSettingsStore
import com.alnemex.android.wallet.WalletReadOnlyUIAvailability
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.launch
import android.content.Intent

/** The tab label; Home is the wallet key. */
internal val AppTab.labelRes: Int
    get() = when (this) {
        AppTab.Chats -> R.string.tab_chats
        AppTab.Requests -> R.string.tab_requests
        AppTab.Pulse -> R.string.tab_pulse
        AppTab.Home -> R.string.tab_key
    }

/**
 * The wallet root below the startup host: without a wallet it leads through onboarding, import
 * and the seed-phrase backup, with one it shows Home and its tabs.
 */
@Composable
internal fun AlneMexApp(
    repository: WalletRepository,
    startupContract: AlneMexAppStartupContract,
    growthGateSnapshotProvider: GrowthGateSnapshotProvider?,
    pushRegistrationUiState: PushRegistrationUiState,
    authGatewayClient: AuthGatewayClient?,
    fallbackHandle: String?,
    fallbackPaymentInvoiceLinkSource: PaymentInvoiceLinkSource,
    fallbackCashPaymentReceivedCount: Int,
    cashHandoffTimeoutAtMs: Long?,
    fallbackCashPaymentAttemptLimitPerHandle: Int,
    cashProofAttemptSequence: Int,
    sensitiveActionAuthorizer: AlneMexSensitiveActionAuthorizer?,
    callbacks: AlneMexAppCallbacks,
) {
    val rootUiState = remember { AlneMexRootUiState() }
    val scope = rememberCoroutineScope()
    var wallet by remember { mutableStateOf<WalletSummary?>(null) }
    var network by remember { mutableStateOf(CoreNetwork.Mainnet) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var homeEntry by rememberSaveable { mutableStateOf<HomeEntry?>(null) }

    // Each resolved startup attempt sets the wallet and the screen it opens on.
    LaunchedEffect(startupContract.liveWallet) {
        wallet = startupContract.liveWallet.wallet
        rootUiState.screen = if (wallet == null) WalletScreen.Onboarding else WalletScreen.Home
    }
    LaunchedEffect(wallet) {
        if (wallet != null) callbacks.onWalletAvailable()
    }
    // The seed phrase is on screen only during the backup step.
    LaunchedEffect(rootUiState.screen) {
        callbacks.onSensitiveContentVisibilityChanged(rootUiState.screen == WalletScreen.Backup)
    }

    fun runWalletAction(action: suspend () -> CreatedWallet?) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            runCatching { action() }
                .onSuccess { created ->
                    if (created != null) {
                        wallet = created.summary
                        rootUiState.backupPhrase = created.mnemonic
                        rootUiState.importText = ""
                        rootUiState.screen = WalletScreen.Backup
                    }
                }
                .onFailure { error = it.localizedUiError("Wallet konnte nicht erstellt werden.") }
            busy = false
        }
    }

    val onBack = { rootUiState.screen = if (wallet == null) WalletScreen.Onboarding else WalletScreen.Home }
    Scaffold(
        bottomBar = {
            if (rootUiState.screen == WalletScreen.Home) {
                NavigationBar {
                    AppTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = rootUiState.selectedTab == tab,
                            onClick = { rootUiState.selectedTab = tab },
                            icon = {},
                            label = { Text(stringResource(tab.labelRes)) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Column(
            // The wallet areas and the chat, request and Pulse tabs scroll themselves.
            modifier = Modifier.fillMaxSize().padding(padding)
                .then(
                    if (rootUiState.screen == WalletScreen.Home &&
                        (homeEntry == HomeEntry.WalletAreas || rootUiState.selectedTab != AppTab.Home)
                    ) Modifier
                    else Modifier.verticalScroll(rememberScrollState()),
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (rootUiState.screen != WalletScreen.Loading) AppHeader()
            startupContract.failureAttempt?.let {
                Text(alnemexText("Bitte erneut versuchen."), color = MaterialTheme.colorScheme.error)
                Button(onClick = startupContract.onRestart) { Text(alnemexText("Erneut versuchen")) }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when (rootUiState.screen) {
                WalletScreen.Loading -> LoadingState()
                // The growth first run and the backup restore are not joined to this root yet;
                // their steps fall back to the plain onboarding.
                WalletScreen.IdentityLoadFailed,
                WalletScreen.GrowthWelcome,
                WalletScreen.GrowthIdentityReady,
                WalletScreen.GrowthGift,
                WalletScreen.GrowthPendingInvite,
                WalletScreen.RestoreBackup,
                WalletScreen.Onboarding -> OnboardingState(
                    busy = busy,
                    network = network,
                    onNetworkChange = { network = it },
                    onCreateWallet = { runWalletAction { repository.createWallet(network) } },
                    onOpenRestoreChoices = { rootUiState.screen = WalletScreen.RestoreChoices },
                )
                // Import is the one restore path joined so far.
                WalletScreen.RestoreChoices,
                WalletScreen.Import -> ImportState(
                    importText = rootUiState.importText,
                    busy = busy,
                    network = network,
                    onNetworkChange = { network = it },
                    onImportTextChange = { rootUiState.importText = it },
                    onImportWallet = {
                        val mnemonic = rootUiState.importText.trim()
                        runWalletAction { repository.importWallet(mnemonic, network) }
                    },
                    onBack = onBack,
                )
                WalletScreen.Backup -> {
                    Text(alnemexText("Seed Phrase"), style = MaterialTheme.typography.headlineSmall)
                    SelectionContainer { Text(rootUiState.backupPhrase.orEmpty()) }
                    Button(
                        onClick = {
                            rootUiState.backupPhrase = null
                            rootUiState.screen = WalletScreen.Home
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(alnemexText("Weiter")) }
                }
                WalletScreen.Home -> when (rootUiState.selectedTab) {
                    AppTab.Home -> wallet?.let { summary ->
                        WalletV2ExperimentalRuntimeProvider {
                            HomeTab(summary, network, { network = it }, homeEntry, { homeEntry = it })
                        }
                    }
                    // The chat, request and Pulse tabs join their first-commit pieces here, as
                    // HomeState would.
                    AppTab.Chats -> wallet?.let { ChatsTab(it, repository, rootUiState) }
                    AppTab.Requests -> Unit // drawn through HomeState (HomeRequestsTab) once the root builds it
                    AppTab.Pulse -> wallet?.let { PulseTab(it, repository) }
                }
            }
        }
    }
}

