/*
 * One watched receive route; a CommunicationGrace route with a null graceUntilMillis is never
 * active under the plan's activeRoutes.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource

data class WalletV2ReceiveWatchRouteRegistration(
  val source: WalletKasiaReceiveKeySource,
  val walletAddress: String,
  val contextualRoutes: List<ContextualPushRouteRegistration>,
  val graceUntilMillis: Long? = null,
)
