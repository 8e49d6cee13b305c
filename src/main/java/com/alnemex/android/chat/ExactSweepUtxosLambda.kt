/*
 * Collects the inputs for a sweep by merging cached pending UTXOs for the sender script with a
 * fresh node fetch for the wallet address. A failed fetch is rethrown as
 * ChatPaymentSweepRetryException with reason node_snapshot_fetch_failed.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.data.StoredWallet
import kotlinx.coroutines.CoroutineScope

internal class ExactSweepUtxosLambda(
    private val senderScriptPublicKeyHex: String,
    private val chatSendUseCase: ChatSendUseCase,
    private val wallet: StoredWallet,
) : suspend (CoroutineScope) -> List<NativeKaspaUtxo> {
    override suspend fun invoke(scope: CoroutineScope): List<NativeKaspaUtxo> {
        val cachedUtxos =
            PendingMessageUtxoCache.list(senderScriptPublicKeyHex)
        val nodeUtxos =
            runCatching {
                chatSendUseCase.utxoSource
                    .fetchUtxos(
                        address = wallet.address,
                    )
            }.getOrElse { error ->
                throw ChatPaymentSweepRetryException(
                    reasonCode = "node_snapshot_fetch_failed",
                    cause = error,
                )
            }
        // This runs before the candidates are built. It compares the node's outpoints with the
        // reservations the cache holds at this moment.
        ensureNoActiveSweepInputReservations(
            fetchedUtxos = nodeUtxos,
            reservedOutpointKeys = PendingMessageUtxoCache.reservedOutpointKeys(),
        )
        return buildSweepLiquidityCandidates(
            fetchedUtxos = nodeUtxos,
            cachedPendingUtxos = cachedUtxos,
        )
    }
}
