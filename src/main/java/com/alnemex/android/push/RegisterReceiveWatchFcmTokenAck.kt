/*
 * Registers a device token for receive-watch. It fetches a challenge, has the wallet repository
 * sign a snapshot bound to the challenge and the scope's sha256, and checks that the snapshot
 * still matches the registration plan and scope. It then PUTs the snapshot with the scope's routes
 * and accepts the reply only if the acknowledgement matches the signed snapshot.
 */
package com.alnemex.android.push

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ReceiveWatchRegistrationPlan
import com.alnemex.android.wallet.communication.ReceiveWatchService

internal suspend fun registerReceiveWatchFcmTokenAck(
    transport: PushReceiveWatchTransport,
    repository: WalletRepository,
    token: String,
    scope: PushReceiveWatchScope,
    plan: WalletV2ReceiveWatchRegistrationPlan,
): ReceiveWatchRegistrationAck {
    // Must come first, because the challenge nonce and times are signed into the snapshot.
    val challenge = transport.createChallenge()
    // A null snapshot aborts with IllegalStateException before anything is sent.
    val signedSnapshot = repository.walletV2ReceiveWatchSnapshot(
        service = ReceiveWatchService.IndexerContextual,
        rawDeviceToken = token,
        routeScopeSha256 = scope.sha256,
        challengeNonce = challenge.nonce,
        challengeIssuedAtMillis = challenge.issuedAtMs.toLong(),
        challengeExpiresAtMillis = challenge.expiresAtMs.toLong(),
    ) ?: error("Wallet V2 receive-watch gate changed before Indexer registration")
    // Guards against the identity or scope changing between planning and signing; a mismatch
    // throws IllegalArgumentException before the PUT.
    require(signedSnapshot.body.identitySequence == plan.identitySequence) {
        "Wallet V2 receive-watch identity changed during Indexer registration"
    }
    require(signedSnapshot.body.routeScopeSha256 == scope.sha256) {
        "Wallet V2 receive-watch scope changed during Indexer registration"
    }
    val response = transport.putReceiveWatch(
        PushReceiveWatchMutationRequest(
            deviceToken = token,
            appBundleId = "com.alnemex.app",
            contextualRoutes = scope.contextualRoutes,
            snapshot = signedSnapshot,
        ),
    )
    // The acknowledgement must report the signed identity sequence and the unsigned snapshot's
    // hash.
    return ReceiveWatchAckContract.requireValid(
        ack = response,
        expectedSequence = signedSnapshot.body.identitySequence,
        expectedSnapshotSha256 = signedSnapshot.unsignedSnapshotSha256,
    )
}
