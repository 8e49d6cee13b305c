package com.alnemex.android.wallet

import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource

data class WalletV2ReceiveWatchRegistrationPlan(
  val ownerAddress: String,
  val identitySequence: Long,
  val routes: List<WalletV2ReceiveWatchRouteRegistration>,
) {
  // Grace routes stay active only while their grace window has not expired.
  fun activeRoutes(nowMillis: Long): List<WalletV2ReceiveWatchRouteRegistration> = routes.filter { route ->
    if (route.source == WalletKasiaReceiveKeySource.CommunicationGrace) {
      // A grace route with no deadline counts as expired; at exactly graceUntilMillis it is still
      // active.
      route.graceUntilMillis?.let { nowMillis <= it } ?: false
    } else {
      // Every non-grace source stays active regardless of time.
      true
    }
  }
}
