/*
 * Holds one reply to an avatar request between an owner and a recipient, with its status, optional
 * revision, state, media JSON and retry delay.
 */
package com.alnemex.android.profile

data class ProfileAvatarResponseV2(
    val requestId: String,
    val ownerAddress: String,
    val recipientAddress: String,
    val status: ProfileAvatarResponseStatusV2,
    val revisionCounter: Long? = null,
    val revisionId: String? = null,
    val state: AvatarStateV2?,
    val mediaReferenceJson: String?,
    val retryAfterMillis: Long? = null,
    override val createdAtMillis: Long,
    override val expiresAtMillis: Long,
) : ProfileAvatarControlV2 {
    /**
     * Declared in the body, so it is left out of the generated equals, hashCode and copy.
     */
    override val type: String = "profile_avatar_response_v2"
}
