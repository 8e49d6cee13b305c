/*
 * Pairs a device token, optional bundle id and contextual routes with a receive-watch snapshot;
 * the constructor and snapshot are module-internal.
 */
package com.alnemex.android.push

import com.alnemex.android.wallet.communication.ReceiveWatchSnapshot

data class PushReceiveWatchMutationRequest internal constructor(
    val deviceToken: String,
    val appBundleId: String?,
    val contextualRoutes: List<PushContextualRoute>,
    internal val snapshot: ReceiveWatchSnapshot,
)
