/*
 * Holds one message's local finalization handoff, identified by its message id and authority and
 * carrying a current state. The constructor rejects values rather than fixing them, so every
 * instance has normalized, non-empty, bounded addresses and ids and a positive creation time.
 * sameIdentity lets a caller match two records that describe the same handoff even when their
 * states differ. peerAuthorityAddress picks the address that a peer check should use.
 */
package com.alnemex.android.fast

data class FastLocalFinalizationHandoff(
    val fastMessageId: String,
    val authority: FastLocalFinalizationAuthority,
    val wireSenderAddress: String,
    val wireRecipientAddress: String,
    val referenceAttachment: Boolean,
    val transientControl: Boolean = false,
    val state: FastLocalFinalizationHandoffState,
    val createdAtMillis: Long,
    val semanticDedupeKey: String? = null,
    val blockedByFastMessageId: String? = null,
    val requiredConnectedPeerAddress: String? = null,
    val capabilityAdvertisementInstanceId: String? = null
) {
    init {
        // Values must already be unchanged by normalizedFinalizationValue, because this check does
        // not normalize them; any other input throws IllegalArgumentException.
        require(fastMessageId == fastMessageId.normalizedFinalizationValue())
        require(fastMessageId.isNotEmpty() && fastMessageId.length <= 256)
        require(wireSenderAddress == wireSenderAddress.normalizedFinalizationValue())
        require(wireSenderAddress.isNotEmpty() && wireSenderAddress.length <= 256)
        require(wireRecipientAddress == wireRecipientAddress.normalizedFinalizationValue())
        require(wireRecipientAddress.isNotEmpty() && wireRecipientAddress.length <= 256)
        // Null means no connected peer is required; a non-null value must meet the same rules as
        // the wire addresses.
        require(
            requiredConnectedPeerAddress == null ||
                (
                    requiredConnectedPeerAddress ==
                        requiredConnectedPeerAddress.normalizedFinalizationValue() &&
                        requiredConnectedPeerAddress.isNotEmpty() &&
                        requiredConnectedPeerAddress.length <= 256
                    )
        )
        require(createdAtMillis > 0L)
        // This id only has to be trimmed, not normalized, and may be up to 512 characters long.
        require(
            capabilityAdvertisementInstanceId == null ||
                (
                    capabilityAdvertisementInstanceId ==
                        capabilityAdvertisementInstanceId.trim() &&
                        capabilityAdvertisementInstanceId.isNotEmpty() &&
                        capabilityAdvertisementInstanceId.length <= 512
                    )
        )
    }

    /**
     * Falls back to the recipient when no connected peer is required; for example, recipient "b"
     * with a null required peer gives "b".
     */
    internal val peerAuthorityAddress: String
        get() = requiredConnectedPeerAddress ?: wireRecipientAddress

    // Compares every field except the handoff state.
    internal fun sameIdentity(other: FastLocalFinalizationHandoff): Boolean =
        fastMessageId == other.fastMessageId &&
            authority == other.authority &&
            wireSenderAddress == other.wireSenderAddress &&
            wireRecipientAddress == other.wireRecipientAddress &&
            referenceAttachment == other.referenceAttachment &&
            transientControl == other.transientControl &&
            createdAtMillis == other.createdAtMillis &&
            semanticDedupeKey == other.semanticDedupeKey &&
            blockedByFastMessageId == other.blockedByFastMessageId &&
            requiredConnectedPeerAddress == other.requiredConnectedPeerAddress &&
            capabilityAdvertisementInstanceId ==
            other.capabilityAdvertisementInstanceId
}
