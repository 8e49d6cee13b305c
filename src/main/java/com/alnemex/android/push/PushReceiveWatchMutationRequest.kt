package com.alnemex.android.push

import com.alnemex.android.wallet.communication.ReceiveWatchSnapshot

/**
 * Pairs a device token with its routes and snapshot; appBundleId may be null.
 */
internal data class PushReceiveWatchMutationRequest(
    val deviceToken: String,
    val appBundleId: String?,
    val contextualRoutes: List<PushContextualRoute>,
    val snapshot: ReceiveWatchSnapshot,
)
