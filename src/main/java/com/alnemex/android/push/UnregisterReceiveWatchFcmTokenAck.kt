package com.alnemex.android.push

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.ReceiveWatchService

/**
 * Takes no plan, so identity and scope are not rechecked before the DELETE.
 */
internal suspend fun unregisterReceiveWatchFcmTokenAck(
    transport: PushReceiveWatchTransport,
    repository: WalletRepository,
    token: String,
    scope: PushReceiveWatchScope,
): ReceiveWatchRegistrationAck {
    // Needs a fresh challenge too; a null snapshot aborts with an error.
    val challenge = transport.createChallenge()
    val signedSnapshot = repository.walletV2ReceiveWatchSnapshot(
        purpose = ReceiveWatchService.IndexerContextual,
        token = token,
        scopeSha256 = scope.sha256,
        challengeNonce = challenge.nonce,
        challengeIssuedAtMs = challenge.issuedAtMs_s_VKNKU,
        challengeExpiresAtMs = challenge.expiresAtMs_s_VKNKU,
    ) ?: error("Wallet V2 receive-watch gate changed before Indexer unregistration")
    val response = transport.deleteReceiveWatch(
        PushReceiveWatchMutationRequest(
            token = token,
            packageName = "com.alnemex.app",
            contextualRoutes = scope.contextualRoutes,
            signedSnapshot = signedSnapshot,
        ),
    )
    return ReceiveWatchAckContract.requireValid(
        response = response,
        identitySequence = signedSnapshot.body.identitySequence,
        unsignedSnapshotSha256 = signedSnapshot.unsignedSnapshotSha256,
    )
}
