/*
 * Receives an identity rotation acknowledgement in two steps. First the acknowledgement codec
 * opens the canonical JSON, checking it against the recipient and the expected checkpoint. Then
 * storage records the opened envelope and returns the resulting delivery checkpoint.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

class RoomWalletIdentityAcknowledgementReceiver(
    private val storage: RoomWalletIdentityStorage,
    private val configuration: WalletV2FeatureConfiguration
) {
    suspend fun receive(
        canonicalPacketJson: String,
        recipient: WalletIdentityRotationDeliveryRecipient,
        expectedCheckpoint: WalletIdentityDeliveryCheckpoint,
        nowMillis: Long,
        updatedAtMillis: Long,
        verification: WalletIdentityRotationVerificationDependencies,
        decryptor: WalletIdentityRotationDecryptor
    ): WalletIdentityDeliveryCheckpoint {
        // If open throws, the exception leaves receive before storage is reached, so nothing is
        // recorded for a packet that fails to open.
        val envelope = WalletIdentityRotationAcknowledgementCodec.open(
            canonicalPacketJson = canonicalPacketJson,
            recipient = recipient,
            expectedCheckpoint = expectedCheckpoint,
            nowMillis = nowMillis,
            configuration = configuration,
            verification = verification,
            decryptor = decryptor
        )
        // nowMillis is both the codec's clock and the recorded receipt time, so the two always
        // match.
        return storage.acknowledgeDelivery(
            acknowledgement = envelope,
            receivedAtMillis = nowMillis,
            updatedAtMillis = updatedAtMillis
        )
    }
}
