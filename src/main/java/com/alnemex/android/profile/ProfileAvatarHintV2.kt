package com.alnemex.android.profile

/**
 * Prompt for a recipient to pull an owner's avatar revision.
 */
data class ProfileAvatarHintV2(
    val ownerAddress: String,
    val recipientAddress: String,
    val revisionCounter: Long,
    val revisionId: String,
    val kind: ProfileAvatarKindV2,
    override val createdAtMillis: Long,
    override val expiresAtMillis: Long
) : ProfileAvatarControlV2 {
    /**
     * Declared in the body, so it is fixed and left out of equals and copy.
     */
    override val type: String = "profile_avatar_hint_v2"
}
