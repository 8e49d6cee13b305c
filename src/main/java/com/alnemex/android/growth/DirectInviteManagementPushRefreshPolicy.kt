/*
 * Decides whether a push sync event refreshes direct-invite management for the current wallet.
 * Only a synced contextual event with changes qualifies, and it must be addressed to this wallet's
 * relay alias and wallet and come from another sender.
 */
package com.alnemex.android.growth

import com.alnemex.android.push.AlneMexPushSyncEvent
import com.alnemex.android.push.AlneMexPushSyncPhase
import java.util.Locale

object DirectInviteManagementPushRefreshPolicy {
    fun shouldRefresh(event: AlneMexPushSyncEvent, currentWallet: String?): Boolean {
        val normalizedWallet = currentWallet
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
            ?: return false
        // A blank wallet, a missing alias or a missing sender each yields false.
        val relayAlias = DirectInviteRecoveryV3CompletionHashes.directRouteAlias(normalizedWallet)
            ?: return false
        val sender = event.sender?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
            ?: return false
        return event.phase == AlneMexPushSyncPhase.Synced &&
            event.changedCount > 0 &&
            event.type.trim().lowercase(Locale.US) == "contextual" &&
            event.contextualAlias == relayAlias &&
            event.destinationWallet == normalizedWallet &&
            sender != normalizedWallet
    }
}
