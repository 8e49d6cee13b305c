/*
 * Publishes an avatar manifest inside an external block labelled for the network step. It builds
 * the payload from the binding, the avatar emoji, the file reference JSON, the v1 recipients, the
 * challenge, the timestamp and the signature. It returns the push client's publish result.
 */
package com.alnemex.android.profile

import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.push.ProfileAvatarManifestPublishResult
import com.alnemex.android.push.PushChallenge
import com.alnemex.android.push.PushRegistrationClient
import com.alnemex.android.wallet.WalletProfileOutboundBinding

internal suspend fun ProcessOwnedSendAuthority.publishProfileAvatarBroadcastV1(
    client: PushRegistrationClient,
    outboundBinding: WalletProfileOutboundBinding,
    updatedAtMs: Long,
    updatedProfile: AlneMexLocalProfileSettings,
    fileReferenceJson: String,
    v1Recipients: List<String>,
    challenge: PushChallenge,
    timestampMs: Long,
    signature: String,
): ProfileAvatarManifestPublishResult {
    return external("profile_avatar_broadcast_v1_publish_network") {
        // toULong does not fail on a negative updatedAtMs; it reinterprets the value, so -1
        // becomes ULong.MAX_VALUE.
        val payload = ProfileAvatarManifestPayloadFactory.create(
            outboundBinding,
            updatedAtMs.toULong(),
            updatedProfile.avatarEmoji,
            fileReferenceJson,
            v1Recipients,
            challenge,
            timestampMs,
            signature,
        )
        client.publishProfileAvatarManifest(payload)
    }
}
