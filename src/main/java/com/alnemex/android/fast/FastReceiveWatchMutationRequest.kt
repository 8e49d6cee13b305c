/*
 * Carries device token, optional device id, route registrations and snapshot for one receive-watch
 * change.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.communication.ReceiveWatchSnapshot

internal data class FastReceiveWatchMutationRequest(
    val deviceToken: String,
    val deviceId: String?,
    val routeRegistrations: List<FastReceiveWatchRouteRegistration>,
    val snapshot: ReceiveWatchSnapshot,
)
