/*
 * Creates a new node client on each call and returns the mempool size it reports.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.KaspaGrpcNodeClient

internal suspend fun mempoolSizeProbe(): Long {
    val kaspaClient = KaspaGrpcNodeClient()
    return kaspaClient.fetchMempoolSize()
}
