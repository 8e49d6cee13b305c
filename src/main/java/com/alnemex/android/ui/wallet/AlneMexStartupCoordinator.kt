/*
 * Decides which root the app shows at cold start. A Compose host launches a wallet probe on the IO
 * dispatcher, keeps the outcome in remembered state, and renders a blank loading surface, a retry
 * screen, or the full app once a live wallet exists. The probe first runs incomplete-restore
 * recovery and then loads the wallet. Only when a wallet is present does it wait for the SQL
 * presentation barrier, read the chat overview rows, publish them to
 * AlneMexColdStartChatOverviewRuntime and schedule post-first-frame maintenance. Each probe
 * carries the attempt number it ran for, so the host can ignore failures from superseded attempts.
 * A retry bumps that number, which relaunches the effect.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alnemex.android.auth.AuthGatewayClient
import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.SqlPresentationPostFirstFrameMaintenanceRuntime
import com.alnemex.android.db.SqlPresentationUpgradePostimageBarrier
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.security.AlneMexSensitiveActionAuthorizer
import com.alnemex.android.ui.theme.AlneMexNight
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Log tag for the chat-overview failure warning in resolveAlneMexStartupWallet.
 */
private const val startupLogTag = "AlneMexApp"

/** The chat list rows as stored, for the wallet that startup resolved. */
internal suspend fun loadAlneMexColdStartChatOverview(
    database: AlneMexDatabase,
    walletAddress: String,
): AlneMexColdStartChatOverview? {
    // If normalization returns null, no overview is built, so the caller publishes null instead of
    // rows.
    val address = normalizedColdStartWalletAddress(walletAddress) ?: return null
    return AlneMexColdStartChatOverview(
        walletAddress = address,
        walletRevision = 0L,
        rows = database.chatOverviewDao().listRows(),
    )
}

/**
 * True only for a Ready probe from the given attempt, so a leftover Ready does not count. For
 * example, a Ready with attempt 1 checked against attempt 2 yields false.
 */
internal fun AlneMexStartupWalletProbe.isResolvedFor(attempt: Int): Boolean = this is AlneMexStartupWalletProbe.Ready && this.attempt == attempt

/**
 * Uses the same attempt match as isResolvedFor, but for Failed probes.
 */
internal fun AlneMexStartupWalletProbe.isFailureFor(attempt: Int): Boolean = this is AlneMexStartupWalletProbe.Failed && this.attempt == attempt

/**
 * Runs the two startup steps in order and turns every non-cancellation error into Failed(attempt).
 * A Ready result can still carry a null wallet, which means loadWallet finished but returned none.
 */
internal suspend fun runAlneMexStartupWalletProbe(
    attempt: Int,
    recoverIncompleteRestore: suspend () -> Unit,
    loadWallet: suspend () -> WalletSummary?,
): AlneMexStartupWalletProbe {
    // Recovery must succeed before the wallet is read. On failure, the return inside onFailure
    // exits the whole function with Failed, so loadWallet is never called. Cancellation is
    // rethrown so that a relaunched or abandoned effect stops instead of being reported as a
    // failed probe.
    runCatching { recoverIncompleteRestore() }
        .onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            return AlneMexStartupWalletProbe.Failed(attempt)
        }
    return runCatching { loadWallet() }
        .fold(
            onSuccess = { wallet -> AlneMexStartupWalletProbe.Ready(attempt = attempt, wallet = wallet) },
            onFailure = { throwable ->
                if (throwable is CancellationException) throw throwable
                AlneMexStartupWalletProbe.Failed(attempt)
            },
        )
}

internal suspend fun resolveAlneMexStartupWallet(
    context: Context,
    repository: WalletRepository,
    attempt: Int,
): AlneMexStartupWalletProbe {
    val probeStartedAt = SystemClock.elapsedRealtime()
    return kotlin.runCatching {
        // All database, recovery and wallet-loading work runs on the IO dispatcher, off the thread
        // that runs the host's LaunchedEffect.
        withContext(Dispatchers.IO) {
            val databaseProviderStartedAt = SystemClock.elapsedRealtime()
            // The same database instance is handed to recovery, the barrier, the overview query
            // and the maintenance schedule.
            val database =
                AlneMexDatabaseProvider.get(context.applicationContext)
                    .also { _ ->
                        logStartupDuration("ALNEMEX_STARTUP_DATABASE_PROVIDER", databaseProviderStartedAt)
                    }
            val probe =
                runAlneMexStartupWalletProbe(
                    attempt = attempt,
                    recoverIncompleteRestore = {
                        val recoveryStartedAt = SystemClock.elapsedRealtime()
                        AlneMexBackupManager.recoverIncompleteRestore(context.applicationContext, database)
                        logStartupDuration("ALNEMEX_STARTUP_RECOVERY_COMPLETE", recoveryStartedAt)
                    },
                    loadWallet = {
                        val walletLoadStartedAt = SystemClock.elapsedRealtime()
                        repository.loadWallet()
                            .also { wallet ->
                                logStartupDuration(
                                    event = "ALNEMEX_STARTUP_SECURE_WALLET_LOAD",
                                    startedAt = walletLoadStartedAt,
                                    suffix = " present=${wallet != null}",
                                )
                            }
                    },
                )
            when {
                // A failed probe or a missing wallet skips the barrier and overview work. A Ready
                // without a wallet publishes null, so no overview rows are kept. A Failed probe
                // leaves whatever is already published untouched.
                probe !is AlneMexStartupWalletProbe.Ready || probe.wallet == null -> {
                    if (probe is AlneMexStartupWalletProbe.Ready) {
                        AlneMexColdStartChatOverviewRuntime.publish(null)
                    }
                    probe
                }
                else -> {
                    val barrierStartedAt = SystemClock.elapsedRealtime()
                    // The barrier is awaited before the chat overview is read. If it throws, the
                    // outer getOrElse turns the whole probe into Failed, even though a wallet
                    // loaded.
                    SqlPresentationUpgradePostimageBarrier(
                        context = context.applicationContext,
                        database = database,
                    ).awaitReady()
                    logStartupDuration("ALNEMEX_STARTUP_SQL_PRESENTATION_POSTIMAGE_READY", barrierStartedAt)
                    val overviewStartedAt = SystemClock.elapsedRealtime()
                    // Unlike a barrier failure, a failed overview read is not fatal. It is logged
                    // and becomes null, and the probe stays Ready with a null chatOverview.
                    val overview =
                        kotlin.runCatching {
                            loadAlneMexColdStartChatOverview(
                                database = database,
                                walletAddress = probe.wallet.address,
                            )
                        }.getOrElse { throwable ->
                            if (throwable is CancellationException) throw throwable
                            Log.w(startupLogTag, "ALNEMEX_STARTUP_CHAT_OVERVIEW_FAILED", throwable)
                            null
                        }
                    logStartupDuration(
                        event = "ALNEMEX_STARTUP_CHAT_OVERVIEW_SQL_READY",
                        startedAt = overviewStartedAt,
                        suffix = " retained=${overview != null} rows=${overview?.rows?.size ?: 0}",
                    )
                    // Published before maintenance is scheduled and before the probe returns, so
                    // the runtime already holds the overview when the host receives the Ready
                    // probe.
                    AlneMexColdStartChatOverviewRuntime.publish(overview)
                    SqlPresentationPostFirstFrameMaintenanceRuntime.schedule(
                        context = context.applicationContext,
                        database = database,
                        walletAddress = probe.wallet.address,
                    )
                    // In this branch the probe is Ready with a non-null wallet, so copy only
                    // attaches the overview.
                    probe.copy(chatOverview = overview)
                }
            }
        }
    }.getOrElse { throwable ->
        if (throwable is CancellationException) throw throwable
        // Any non-cancellation error from the database provider, the barrier or the maintenance
        // schedule ends up here and reports this attempt as failed.
        AlneMexStartupWalletProbe.Failed(attempt)
    }
        .also { probe ->
            logStartupDuration(
                event = "ALNEMEX_STARTUP_WALLET_ROOT_RESOLVED",
                startedAt = probeStartedAt,
                suffix = " present=${(probe as? AlneMexStartupWalletProbe.Ready)?.wallet != null}",
                durationLabel = "probeDurationMs",
            )
        }
}

@Composable
internal fun AlneMexAppStartupHost(
    repository: WalletRepository,
    sensitiveActionAuthorizer: AlneMexSensitiveActionAuthorizer? = null,
    fallbackHandle: String? = null,
    fallbackPaymentInvoiceLinkSource: PaymentInvoiceLinkSource = PaymentInvoiceLinkSource.DeepLink,
    fallbackCashPaymentReceivedCount: Int = 0,
    cashHandoffTimeoutAtMs: Long? = null,
    fallbackCashPaymentAttemptLimitPerHandle: Int = 0,
    cashProofAttemptSequence: Int = 0,
    pushRegistrationUiState: PushRegistrationUiState = PushRegistrationUiState.idle,
    authGatewayClient: AuthGatewayClient? = null,
    growthGateSnapshotProvider: GrowthGateSnapshotProvider? = null,
    callbacks: AlneMexAppCallbacks = AlneMexAppCallbacks.Empty,
) {
    val context = LocalContext.current
    // Both holders are keyed on repository, so a different repository starts again at attempt 0
    // with a fresh host state.
    val startupAttempt = remember(repository) { mutableIntStateOf(0) }
    val startupState = remember(repository) { mutableStateOf(AlneMexStartupHostState()) }
    val attempt = startupAttempt.intValue
    // Incrementing startupAttempt changes this key, which cancels a running probe and launches a
    // new one. The cancellation passes through the probe's rethrow paths rather than becoming a
    // Failed result.
    LaunchedEffect(repository, attempt) {
        // Read before probeStarted updates the state, so the branch below reflects whether the app
        // was already mounted when this attempt began.
        val keepsAppMounted = startupState.value.keepsAppMounted
        startupState.value = startupState.value.probeStarted()
        val probe = resolveAlneMexStartupWallet(context = context, repository = repository, attempt = startupAttempt.intValue)
        // With the app already mounted, the result replaces the state at once. Otherwise the two
        // frame waits below come first.
        if (keepsAppMounted) {
            startupState.value = startupState.value.probeResolved(probe)
        } else {
            // Let the loading surface render for two frames before the resolved root replaces it.
            withFrameNanos { }
            withFrameNanos { }
            startupState.value = startupState.value.probeResolved(probe)
        }
    }

    val internalState = startupState.value
    val liveWallet = internalState.liveWallet
    when {
        liveWallet != null -> {
            // Only a failure from the current attempt reaches the contract. For example,
            // failureAttempt 1 becomes null after a retry has moved the attempt to 2.
            val probeFailureAttempt = internalState.failureAttempt?.takeIf { failedAttempt ->
                failedAttempt == startupAttempt.intValue
            }
            // Remembered per repository so the lambda keeps one identity and does not force a new
            // contract on each recomposition.
            val retry = remember(repository) {
                { startupAttempt.intValue += 1 }
            }
            // The contract is rebuilt only when the wallet, the current-attempt failure or the
            // retry lambda changes.
            val contract = remember(liveWallet, probeFailureAttempt, retry) {
                AlneMexAppStartupContract(
                    liveWallet = liveWallet,
                    failureAttempt = probeFailureAttempt,
                    onRestart = retry,
                )
            }
            AlneMexApp(
                repository = repository,
                startupContract = contract,
                growthGateSnapshotProvider = growthGateSnapshotProvider,
                pushRegistrationUiState = pushRegistrationUiState,
                authGatewayClient = authGatewayClient,
                fallbackHandle = fallbackHandle,
                fallbackPaymentInvoiceLinkSource = fallbackPaymentInvoiceLinkSource,
                fallbackCashPaymentReceivedCount = fallbackCashPaymentReceivedCount,
                cashHandoffTimeoutAtMs = cashHandoffTimeoutAtMs,
                fallbackCashPaymentAttemptLimitPerHandle = fallbackCashPaymentAttemptLimitPerHandle,
                cashProofAttemptSequence = cashProofAttemptSequence,
                sensitiveActionAuthorizer = sensitiveActionAuthorizer,
                callbacks = callbacks,
            )
        }
        else -> when (val latestProbe = internalState.latestProbe) {
            // No probe has resolved yet, so only the blank surface is shown.
            AlneMexStartupWalletProbe.Pending -> StartupWalletLoadingState()
            is AlneMexStartupWalletProbe.Failed ->
                if (latestProbe.attempt != startupAttempt.intValue) {
                    // A failure from an older attempt means a newer probe is already running, so
                    // the blank surface is shown instead of the retry screen.
                    StartupWalletLoadingState()
                } else {
                    // Retrying increments the attempt, which relaunches the LaunchedEffect above
                    // with a new probe.
                    StartupWalletProbeFailureState(
                        onRetry = { startupAttempt.intValue += 1 },
                    )
                }

            is AlneMexStartupWalletProbe.Ready -> {
                // A Ready probe that has not produced a live wallet in the host state keeps the
                // blank surface.
                StartupWalletLoadingState()
            }
        }
    }
}

@Composable
private fun StartupWalletLoadingState() {
    // A blank full-screen surface in the night color with no content, shown while no root can be
    // chosen yet.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AlneMexNight,
    ) {}
}

@Composable
private fun StartupWalletProbeFailureState(onRetry: () -> Unit) {
    // A centered message and retry button on the same night background as the loading surface, so
    // switching between the two screens keeps the same backdrop.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AlneMexNight,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    text = alnemexText("Bitte erneut versuchen."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Button(onClick = onRetry) {
                    Text(alnemexText("Erneut versuchen"))
                }
            }
        }
    }
}

// No-op: startup timings are not emitted.
private fun logStartupDuration(
    event: String,
    startedAt: Long,
    suffix: String = "",
    durationLabel: String = "durationMs",
) {
}
