/*
 * Totals amountSompi over the peer address's fetched UTXOs, giving 0 when there are none, and
 * returns any thrown exception as a failed Result.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.FallbackKaspaUtxoSource

internal suspend fun fetchPeerBalance(
    utxoSource: FallbackKaspaUtxoSource,
    peerAddress: String,
): Result<ULong> = runCatching {
    utxoSource.fetchUtxos(peerAddress).fold(0UL) { total, utxo -> total + utxo.amountSompi }
}
