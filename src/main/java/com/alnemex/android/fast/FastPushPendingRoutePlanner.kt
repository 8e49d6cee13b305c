/*
 * Adds the local wallet's contact-request inbox alias as an extra single-alias group after the
 * contextual groups. FastPushRegistrationPlanner then derives the route aliases from all the
 * groups.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.ContextualAliasPolicy

object FastPushPendingRoutePlanner {
    fun routeAliases(
        localWallet: String,
        contextualAliasGroups: List<List<String>>
    ): List<String> =
        FastPushRegistrationPlanner.routeAliases(
            contextualAliasGroups + listOf(
                listOf(ContextualAliasPolicy.contactRequestInboxAlias(localWallet))
            )
        )
}
