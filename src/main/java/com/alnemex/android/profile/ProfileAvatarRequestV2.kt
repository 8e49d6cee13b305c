/*
 * Carries a requester's ask for an owner's avatar, optionally with the revision counter, id and
 * content hash it already knows, plus creation and expiry times.
 */
package com.alnemex.android.profile

data class ProfileAvatarRequestV2(
    val requestId: String,
    val ownerAddress: String,
    val requesterAddress: String,
    val knownRevisionCounter: Long?,
    val knownRevisionId: String?,
    val knownContentSha256Hex: String?,
    override val createdAtMillis: Long,
    override val expiresAtMillis: Long,
) : ProfileAvatarControlV2 {
    override val type: String = "profile_avatar_request_v2"
}
