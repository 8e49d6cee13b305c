/*
 * Builds the two pieces of an authenticated avatar-manifest push: preimage assembles the auth text
 * from the wallet route, update time, recipients and challenge, and create packs a caller-supplied
 * signature into the payload with the same fields. Callers are expected to pass matching binding,
 * updatedAtMs, recipients, challenge and timestampMs to both calls.
 */
package com.alnemex.android.profile

import com.alnemex.android.protocol.PushAuthPreimage
import com.alnemex.android.push.ProfileAvatarManifestPayload
import com.alnemex.android.push.PushAuthPayload
import com.alnemex.android.push.PushChallenge
import com.alnemex.android.wallet.WalletProfileOutboundBinding

object ProfileAvatarManifestPayloadFactory {
    /**
     * The route address fills both clientPid and address, and the POST method and the manifest
     * path are fixed inside the preimage text.
     */
    fun preimage(
        binding: WalletProfileOutboundBinding,
        updatedAtMs: ULong,
        recipientAddresses: List<String>,
        challenge: PushChallenge,
        timestampMs: Long
    ): String = PushAuthPreimage.buildProfileAvatarAuth(
        nonce = challenge.nonce,
        method = "POST",
        path = "/v1/push/profile/avatar-manifest",
        clientPid = binding.route.address,
        updatedAtMs = updatedAtMs,
        recipientAddresses = recipientAddresses,
        pubKeyHex = binding.route.publicKeyHex,
        address = binding.route.address,
        challengeTimestampMs = timestampMs,
        challengeExpiresAtMs = challenge.expiresAtMs)

    /**
     * The two null positional arguments are left unset here; timestampMs becomes a ULong in the
     * auth block, while nonce and expiry come straight from the challenge.
     */
    fun create(
        binding: WalletProfileOutboundBinding,
        updatedAtMs: ULong,
        emoji: String?,
        fileReferenceJson: String?,
        recipientAddresses: List<String>,
        challenge: PushChallenge,
        timestampMs: Long,
        signature: String
    ): ProfileAvatarManifestPayload = ProfileAvatarManifestPayload(
        binding.route.address,
        updatedAtMs,
        null,
        emoji,
        fileReferenceJson,
        null,
        recipientAddresses,
        PushAuthPayload(
            walletPubkey = binding.route.publicKeyHex,
            walletAddress = binding.route.address,
            nonce = challenge.nonce,
            timestampMs = timestampMs.toULong(),
            expiresAtMs = challenge.expiresAtMs,
            signature = signature))
}
