/*
 * Builds a new Kaspa gRPC node client on every call and returns its mempool size.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.KaspaGrpcNodeClient

internal suspend fun fetchFeeMempoolSize(): Long = KaspaGrpcNodeClient().fetchMempoolSize()
