/*
 * Builds an auth flow coordinator for Compose and connects it to the UI. The gateway client,
 * wallet repository and external return opener are adapted to the coordinator's gateway, signer
 * and return-opener interfaces, with gateway calls and signing moved to Dispatchers.IO. The
 * overlay reads the coordinator's state, and the deep-link effect feeds pending inbox links and
 * wallet changes into the same coordinator. The coordinator is closed when it leaves composition
 * or is replaced by a new one.
 */
package com.alnemex.android.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.auth.AndroidAuthExternalReturnOpener
import com.alnemex.android.auth.ApprovalResult
import com.alnemex.android.auth.AuthExternalReturnOpenResult
import com.alnemex.android.auth.AuthExternalReturnRequest
import com.alnemex.android.auth.AuthGatewayClient
import com.alnemex.android.auth.AuthIdentity
import com.alnemex.android.auth.AuthLink
import com.alnemex.android.auth.GatewayChallenge
import com.alnemex.android.auth.AlneMexAuthDeepLinkInbox
import com.alnemex.android.auth.AlneMexAuthFlowCoordinator
import com.alnemex.android.auth.AlneMexAuthFlowGateway
import com.alnemex.android.auth.AlneMexAuthFlowReturnOpener
import com.alnemex.android.auth.AlneMexAuthFlowSigner
import com.alnemex.android.auth.AlneMexAuthFlowState
import com.alnemex.android.auth.AlneMexAuthWalletSnapshot
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberAlneMexAuthFlow(
    scope: CoroutineScope,
    gatewayClient: AuthGatewayClient,
    repository: WalletRepository,
): AlneMexAuthFlowCoordinator {
    val context = LocalContext.current
    // Rebuilt only when LocalContext changes, and because the opener is a key of the coordinator
    // below, that also yields a new coordinator.
    val externalReturnOpener = remember(context) {
        AndroidAuthExternalReturnOpener(context.applicationContext)
    }
    // A change in any key builds a fresh coordinator, and the DisposableEffect keyed on it then
    // closes the old one.
    val coordinator = remember(scope, gatewayClient, repository, externalReturnOpener) {
        AlneMexAuthFlowCoordinator(
            scope = scope,
            gateway = object : AlneMexAuthFlowGateway {
                override suspend fun createChallenge(link: AuthLink, identity: AuthIdentity): GatewayChallenge =
                    withContext(Dispatchers.IO) { gatewayClient.createChallenge(link, identity) }

                override suspend fun approveChallenge(
                    link: AuthLink,
                    challenge: GatewayChallenge,
                    wallet: AlneMexAuthWalletSnapshot,
                    signature: String,
                ): ApprovalResult =
                    withContext(Dispatchers.IO) {
                        // The wallet snapshot is split into address, public key and network
                        // arguments for the client call.
                        gatewayClient.approveChallenge(
                            link = link,
                            challenge = challenge,
                            address = wallet.address,
                            publicKeyHex = wallet.publicKeyHex,
                            signature = signature,
                            network = wallet.network,
                        )
                    }
            },
            signer = object : AlneMexAuthFlowSigner {
                // A null result from signRawUtf8 is passed back to the coordinator unchanged.
                override suspend fun sign(message: String): String? =
                    withContext(Dispatchers.IO) { repository.signRawUtf8(message) }
            },
            returnOpener = object : AlneMexAuthFlowReturnOpener {
                // Maps the opener's four outcomes to a Boolean: a direct open or a shown chooser
                // counts as success, while an invalid HTTPS URL or a failed open counts as
                // failure.
                override suspend fun open(target: String, preferredPackage: String?): Boolean =
                    when (externalReturnOpener.open(AuthExternalReturnRequest(validatedHttpsUrl = target, preferredBrowserPackage = preferredPackage))) {
                        is AuthExternalReturnOpenResult.Opened,
                        AuthExternalReturnOpenResult.ChooserOpened,
                        -> true

                        AuthExternalReturnOpenResult.InvalidHttpsUrl,
                        AuthExternalReturnOpenResult.UnableToOpen,
                        -> false
                    }
            },
        )
    }
    DisposableEffect(coordinator) {
        // Runs when this call leaves composition or when the coordinator key changes, so each
        // coordinator built above is closed once.
        onDispose { coordinator.close() }
    }
    return coordinator
}

@Composable
internal fun AlneMexAuthFlowOverlay(
    coordinator: AlneMexAuthFlowCoordinator,
) {
    val state by coordinator.state.collectAsState()
    // Idle renders nothing, and every other state shows the scanner window with retry and dismiss
    // wired to the coordinator.
    if (state !is AlneMexAuthFlowState.Idle) {
        AlneMexAuthScannerWindow(
            state = state,
            onRetry = coordinator::retry,
            onDismiss = coordinator::dismiss,
        )
    }
}

@Composable
internal fun AlneMexAuthDeepLinkEffect(
    coordinator: AlneMexAuthFlowCoordinator,
    summary: WalletSummary?,
) {
    val pending by AlneMexAuthDeepLinkInbox.pending.collectAsState()
    // Hand each pending deep link to the coordinator once, then drop it from the inbox.
    LaunchedEffect(pending?.id) {
        // Because the effect is keyed on the event id, it reruns when consume clears the inbox,
        // and that null pending value exits here.
        val event = pending ?: return@LaunchedEffect
        // A null summary is submitted as a null wallet snapshot.
        coordinator.submit(event.link, summary.toAlneMexAuthWalletSnapshot(), event.referrerPackage)
        // Consumed only after submit returns, so the event stays pending until the coordinator has
        // received it.
        AlneMexAuthDeepLinkInbox.consume(event.id)
    }
    // Keyed on the three fields the snapshot copies, so recompositions with an unchanged wallet
    // push no update, and a null summary pushes null.
    LaunchedEffect(summary?.address, summary?.publicKeyHex, summary?.network) {
        coordinator.updateWallet(summary.toAlneMexAuthWalletSnapshot())
    }
}

/**
 * A null receiver gives null, and the network enum is stored by its wireName string.
 */
internal fun WalletSummary?.toAlneMexAuthWalletSnapshot(): AlneMexAuthWalletSnapshot? =
    this?.let {
        AlneMexAuthWalletSnapshot(
            address = it.address,
            publicKeyHex = it.publicKeyHex,
            network = it.network.wireName,
        )
    }
