/*
 * Picks the Chain send route when a wallet address holds spendable KAS and the Fast route
 * otherwise. A composable holds a boolean that a lifecycle-bound effect updates. While the screen
 * is resumed, the effect replays the stored snapshot, may wait out a resume cooldown, and then
 * loops forever: it refreshes, reports, and waits for a signal or an interval. A non-composable
 * variant reads only the local pending UTXO cache. A suspend fetcher pulls UTXOs over the network,
 * merges them into that cache, and reports whether their total is spendable.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.alnemex.android.chat.MessengerLiquidityGuard
import com.alnemex.android.chat.PendingMessageUtxoCache
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.wallet.FallbackKaspaUtxoSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun rememberAutomaticSendRouteMode(walletAddress: String?): FastSendRouteMode {
    // Keyed on the address, so switching wallets resets the route to Fast until the effect reports
    // for the new address.
    val hasSpendableKas = remember(walletAddress) {
        mutableStateOf(false)
    }
    AutoSendRouteLiquidityEffect(
        walletAddress = walletAddress,
        onHasSpendableKasChange = { hasSpendableKas.value = it },
    )
    return if (hasSpendableKas.value) FastSendRouteMode.Chain else FastSendRouteMode.Fast
}

fun cachedAutomaticSendRouteMode(walletAddress: String?): FastSendRouteMode {
    // A null or blank address returns Fast without calling native code.
    val address = walletAddress?.trim()?.takeIf(String::isNotEmpty) ?: return FastSendRouteMode.Fast
    // Any exception from script conversion or the cache lookup yields Fast.
    return runCatching {
        val scriptHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(address)
        val spendableKas = PendingMessageUtxoCache.availableSompi(scriptHex) { it }
        if (MessengerLiquidityGuard.hasSpendableBalance(spendableKas)) {
            FastSendRouteMode.Chain
        } else {
            FastSendRouteMode.Fast
        }
    }.getOrDefault(FastSendRouteMode.Fast)
}

@Composable
fun AutoSendRouteLiquidityEffect(
    walletAddress: String?,
    onHasSpendableKasChange: (Boolean) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect restarts when the address or lifecycle owner changes, which cancels the previous
    // polling loop.
    LaunchedEffect(walletAddress, lifecycleOwner) {
        val address = walletAddress?.trim()?.takeIf(String::isNotEmpty)
        if (address == null) {
            onHasSpendableKasChange(false)
            return@LaunchedEffect
        }
        // The block is cancelled when the lifecycle drops below RESUMED and re-runs from the top
        // on each resume.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val lastSnapshot = AutoSendRouteLiquidityRuntime.snapshot(address)
            // Replaying the last stored result at once avoids showing Fast while the first refresh
            // is pending.
            lastSnapshot?.let { onHasSpendableKasChange(it.hasSpendableKas) }
            val observedSignalGeneration = AutoSendRouteLiquidityRuntime.signalGeneration(address)
            val resumeCooldownMs = AutoSendRouteLiquidityRuntime.resumeCooldownAfter(
                snapshot = lastSnapshot,
                currentSignalGeneration = observedSignalGeneration,
                nowMillis = System.currentTimeMillis(),
            )
            // The cooldown wait runs only when it is positive, and it is measured against the
            // generation read before it.
            if (resumeCooldownMs > 0L) {
                AutoSendRouteLiquidityRuntime.awaitSignalOrTimeout(
                    walletAddress = address,
                    observedGeneration = observedSignalGeneration,
                    timeoutMillis = resumeCooldownMs,
                )
            }
            // The generation is re-read after the wait, so the refresh is tagged with the current
            // value and the next wait compares against it.
            var observed = AutoSendRouteLiquidityRuntime.signalGeneration(address)
            var requestResult = AutoSendRouteLiquidityRuntime.refresh(address, observed)
            // The loop never exits by itself; only coroutine cancellation stops it.
            while (true) {
                val snapshot = requestResult.snapshot
                // A null snapshot leaves the last reported value in place.
                snapshot?.let { onHasSpendableKasChange(it.hasSpendableKas) }
                // With no snapshot, null spendability and zero empty runs are passed to pick the
                // interval.
                val refreshIntervalMs = AutoSendRouteLiquidityRuntime.intervalAfter(
                    hasSpendableKas = snapshot?.hasSpendableKas,
                    emptyRuns = snapshot?.emptyRuns ?: 0,
                    requestSucceeded = requestResult.requestSucceeded,
                )
                AutoSendRouteLiquidityRuntime.awaitSignalOrTimeout(
                    walletAddress = address,
                    observedGeneration = observed,
                    timeoutMillis = refreshIntervalMs,
                )
                observed = AutoSendRouteLiquidityRuntime.signalGeneration(address)
                requestResult = AutoSendRouteLiquidityRuntime.refresh(
                    walletAddress = address,
                    triggerGeneration = observed,
                )
            }
        }
    }
}

internal suspend fun fetchAutomaticSendRouteLiquidity(walletAddress: String): Boolean? {
    // Network and cache work run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        try {
            // Gives up after 6 seconds and reports no result.
            val fetched = withTimeoutOrNull(6000L) {
                FallbackKaspaUtxoSource().fetchUtxos(walletAddress)
            } ?: return@withContext null
            val scriptHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(walletAddress)
            PendingMessageUtxoCache.addFetchedUtxos(scriptHex, fetched)
            // An empty UTXO list sums to 0.
            MessengerLiquidityGuard.hasSpendableBalance(fetched.sumOf { it.amountSompi })
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation propagates instead of being turned into a null result.
            throw cancellation
        } catch (_: Throwable) {
            null
        }
    }
}
