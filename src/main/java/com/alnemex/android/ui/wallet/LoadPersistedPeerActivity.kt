/*
 * Looks up the latest received-at time stored for one pair of local wallet and peer address.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.push.AlneMexPeerActivityKey
import com.alnemex.android.push.AlneMexPeerActivityStore

internal suspend fun loadPersistedPeerActivity(
    store: AlneMexPeerActivityStore,
    key: AlneMexPeerActivityKey,
) = store.latestReceivedAtMillis(key.localWalletAddress, key.peerAddress)
