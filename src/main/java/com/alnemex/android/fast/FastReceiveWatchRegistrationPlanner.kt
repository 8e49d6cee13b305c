/*
 * Turns a wallet's receive-watch plan into a scope holding one registration per route active at
 * the given time.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.WalletV2ReceiveWatchRegistrationPlan
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource

internal object FastReceiveWatchRegistrationPlanner {
    fun receiveWatchScope(
        plan: WalletV2ReceiveWatchRegistrationPlan,
        nowMillis: Long = System.currentTimeMillis(),
    ): FastReceiveWatchScope = FastReceiveWatchScopeContract.create(
        null,
        plan.activeRoutes(nowMillis).map { route ->
            val source = when (route.source) {
                WalletKasiaReceiveKeySource.LegacyAccount0 -> FastReceiveWatchSource.Owner
                WalletKasiaReceiveKeySource.CommunicationCurrent ->
                    FastReceiveWatchSource.Current
                WalletKasiaReceiveKeySource.CommunicationGrace ->
                    FastReceiveWatchSource.Grace
            }
            FastReceiveWatchRouteRegistration(
                source = source,
                wallet = route.walletAddress,
                aliases = FastPushRegistrationPlanner.routeAliases(
                    route.contextualRoutes.map { it.aliases } +
                        if (source == FastReceiveWatchSource.Owner) {
                            listOf(listOf(ContextualAliasPolicy.contactRequestInboxAlias(route.walletAddress)))
                        } else {
                            emptyList()
                        },
                )
            )
        }
    )
}
