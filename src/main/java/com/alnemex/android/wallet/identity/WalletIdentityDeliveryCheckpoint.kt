/*
 * Holds the state of one identity-rotation delivery packet sent to one recipient, including its
 * retries and acknowledgement. The companion's prepared checks that an envelope, a recipient and a
 * prepared delivery agree, then builds a Prepared record. It runs validatedOrNull on that record,
 * so one that breaks any field or status rule raises InvalidPayload instead of being returned.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hashing
import java.util.Locale
import java.util.UUID

data class WalletIdentityDeliveryCheckpoint(
    val deliveryPacketId: String,
    val stableContactId: String,
    val rotationId: String,
    val sequence: Long,
    val network: CoreNetwork,
    val recipientAddress: String,
    val recipientPublicKeyHex: String,
    val packetDigestHex: String,
    val expiresAtMillis: Long,
    val status: WalletIdentityDeliveryCheckpointStatus,
    val attemptCount: Long,
    val nextAttemptAtMillis: Long,
    val acknowledgedAtMillis: Long?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
) {
    /**
     * Returns this same instance when every field passes and the status fits the attempt count and
     * acknowledgement time, and returns null otherwise.
     */
    fun validatedOrNull(): WalletIdentityDeliveryCheckpoint? {
        // Parsing and re-printing the id means only a lowercase, canonical UUID string compares
        // equal below; an id that cannot be parsed gives null and fails too.
        val stableId = runCatching {
            UUID.fromString(stableContactId).toString().lowercase(Locale.US)
        }.getOrNull()
        // The next attempt must fall inside the lifetime, inclusive at both ends: created 1000 and
        // expiring 5000 allows 1000..5000. Attempts are capped at 1,000.
        if (
            !validPacketId(deliveryPacketId) ||
            stableId != stableContactId ||
            !validRotationId(rotationId) ||
            sequence <= 0L ||
            !WalletIdentityRotationCodec.validIdentity(
                recipientAddress,
                recipientPublicKeyHex,
                network
            ) ||
            !lowerHex(packetDigestHex, bytes = 32) ||
            createdAtMillis <= 0L ||
            expiresAtMillis <= createdAtMillis ||
            updatedAtMillis < createdAtMillis ||
            attemptCount !in 0..1_000 ||
            nextAttemptAtMillis !in createdAtMillis..expiresAtMillis
        ) {
            return null
        }
        return when (status) {
            WalletIdentityDeliveryCheckpointStatus.Prepared ->
                takeIf { attemptCount == 0L && acknowledgedAtMillis == null }
            WalletIdentityDeliveryCheckpointStatus.Transported ->
                takeIf { attemptCount > 0L && acknowledgedAtMillis == null }
            WalletIdentityDeliveryCheckpointStatus.Acknowledged ->
                takeIf {
                    // Acknowledged needs a time between creation and the last update: created 100
                    // and updated 300 accepts 100..300. The attempt count is not checked for this
                    // status.
                    acknowledgedAtMillis != null &&
                        acknowledgedAtMillis in createdAtMillis..updatedAtMillis
                }
            // Expired applies only once the last update has reached the expiry time.
            WalletIdentityDeliveryCheckpointStatus.Expired ->
                takeIf { acknowledgedAtMillis == null && updatedAtMillis >= expiresAtMillis }
        }
    }

    companion object {
        fun prepared(
            stableContactId: String,
            envelope: WalletIdentityRotationEnvelope,
            recipient: WalletIdentityRotationDeliveryRecipient,
            delivery: PreparedWalletIdentityRotationDelivery
        ): WalletIdentityDeliveryCheckpoint {
            val packet = delivery.packet
            val proof = envelope.proof
            // Rejects the delivery unless the stored JSON equals the re-serialized packet and the
            // packet targets this recipient's address and key id. The recipient must also be valid
            // on the proof's network, and the packet's lifetime must sit within the proof's
            // issued-to-grace window.
            if (
                packet.canonicalJson() != delivery.canonicalPacketJson ||
                packet.recipientAddress != recipient.identityAddress ||
                packet.encrypted.keyId != WalletIdentityRotationDeliveryCodec.keyId(recipient.identityPublicKeyHex) ||
                !WalletIdentityRotationCodec.validIdentity(
                    recipient.identityAddress,
                    recipient.identityPublicKeyHex,
                    proof.network
                ) ||
                packet.createdAtMillis < proof.issuedAtMillis ||
                packet.expiresAtMillis > proof.graceUntilMillis
            ) {
                throw continuityFailure(WalletIdentityContinuityFailure.BindingMismatch)
            }
            return WalletIdentityDeliveryCheckpoint(
                deliveryPacketId = packet.packetId,
                stableContactId = stableContactId,
                rotationId = proof.rotationId,
                sequence = proof.sequence,
                network = proof.network,
                recipientAddress = recipient.identityAddress,
                recipientPublicKeyHex = recipient.identityPublicKeyHex,
                packetDigestHex = Hashing.sha256Hex(delivery.canonicalPacketJson),
                expiresAtMillis = packet.expiresAtMillis,
                status = WalletIdentityDeliveryCheckpointStatus.Prepared,
                attemptCount = 0L,
                nextAttemptAtMillis = packet.createdAtMillis,
                acknowledgedAtMillis = null,
                createdAtMillis = packet.createdAtMillis,
                updatedAtMillis = packet.createdAtMillis
            ).validatedOrNull() ?: throw continuityFailure(WalletIdentityContinuityFailure.InvalidPayload)
        }

        /**
         * Allows only lowercase ASCII letters, digits, hyphen and underscore; the prefix counts
         * toward the length bounds.
         */
        fun validPacketId(value: String): Boolean =
            value.length in 22..128 &&
                value.startsWith("kirp1_") &&
                value.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }

        fun validRotationId(value: String): Boolean =
            value.length in 16..128 &&
                value.startsWith("kir1_") &&
                value.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }

        /**
         * Exactly bytes × 2 lowercase hex digits, so 64 for 32 bytes; uppercase fails.
         */
        fun lowerHex(value: String, bytes: Int): Boolean =
            value.length == bytes * 2 &&
                value.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
