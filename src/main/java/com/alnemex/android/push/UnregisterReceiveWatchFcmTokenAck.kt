/*
 * Unregisters a device token's receive-watch scope. It fetches a challenge, has the repository
 * sign a snapshot bound to it, and sends a DELETE carrying the scope's routes. The reply must echo
 * the snapshot's identity sequence and hash.
 */
package com.alnemex.android.push

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.ReceiveWatchService

internal suspend fun unregisterReceiveWatchFcmTokenAck(
    transport: PushReceiveWatchTransport,
    repository: WalletRepository,
    token: String,
    scope: PushReceiveWatchScope,
): ReceiveWatchRegistrationAck {
    val challenge = transport.createChallenge()
    // A null snapshot aborts with IllegalStateException before the DELETE is sent.
    val signedSnapshot = repository.walletV2ReceiveWatchSnapshot(
        service = ReceiveWatchService.IndexerContextual,
        rawDeviceToken = token,
        routeScopeSha256 = scope.sha256,
        challengeNonce = challenge.nonce,
        challengeIssuedAtMillis = challenge.issuedAtMs.toLong(),
        challengeExpiresAtMillis = challenge.expiresAtMs.toLong(),
    ) ?: error("Wallet V2 receive-watch gate changed before Indexer unregistration")
    // Unlike registration, the snapshot's identity and scope hash are not checked against a plan
    // before sending.
    val response = transport.deleteReceiveWatch(
        PushReceiveWatchMutationRequest(
            deviceToken = token,
            appBundleId = "com.alnemex.app",
            contextualRoutes = scope.contextualRoutes,
            snapshot = signedSnapshot,
        ),
    )
    return ReceiveWatchAckContract.requireValid(
        ack = response,
        expectedSequence = signedSnapshot.body.identitySequence,
        expectedSnapshotSha256 = signedSnapshot.unsignedSnapshotSha256,
    )
}
