/*
 * Looks up a peer's push status by wallet address and turns any thrown exception into a failed
 * Result instead of letting it propagate.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.push.PushPeerStatus
import com.alnemex.android.push.PushRegistrationClient

internal suspend fun fetchPeerStatus(
    client: PushRegistrationClient,
    peerAddress: String,
): Result<PushPeerStatus> = runCatching {
    client.peerStatusByWalletAddress(peerAddress)
}
