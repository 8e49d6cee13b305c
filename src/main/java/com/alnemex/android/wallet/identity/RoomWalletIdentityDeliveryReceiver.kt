/*
 * Receives an identity rotation delivery. It first rejects a bad time pair, then opens the
 * canonical JSON with the delivery codec, and finally applies the opened envelope's rotation
 * through storage. The same verification dependencies are used to open the packet and to apply it.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

class RoomWalletIdentityDeliveryReceiver(
    private val storage: RoomWalletIdentityStorage,
    private val configuration: WalletV2FeatureConfiguration
) {
    suspend fun receive(
        canonicalPacketJson: String,
        recipient: WalletIdentityRotationDeliveryRecipient,
        nowMillis: Long,
        updatedAtMillis: Long,
        verification: WalletIdentityRotationVerificationDependencies,
        decryptor: WalletIdentityRotationDecryptor
    ): WalletIdentityRotationApplyResult {
        // updatedAtMillis must not be earlier than nowMillis. For example, now 1000 with updated
        // 999 throws before any decoding, while equal values pass.
        if (updatedAtMillis < nowMillis) {
            throw WalletIdentityDeliveryException(WalletIdentityDeliveryFailure.InvalidTimeWindow)
        }
        val delivery = WalletIdentityRotationDeliveryCodec.open(
            canonicalPacketJson = canonicalPacketJson,
            recipient = recipient,
            nowMillis = nowMillis,
            configuration = configuration,
            verification = verification,
            decryptor = decryptor
        )
        // Only the opened delivery's envelope reaches storage, with the same clock values that
        // were checked above.
        return storage.applyRotation(
            envelope = delivery.envelope,
            nowMillis = nowMillis,
            updatedAtMillis = updatedAtMillis,
            dependencies = verification
        )
    }
}
