/*
 * Holds one decoded group event with its raw text, and works out from the type string which kind
 * of event it is.
 */
package com.alnemex.android.protocol

data class ParsedAlneMexGroupEvent(
    val type: String,
    val groupId: String,
    val eventId: String,
    val groupName: String?,
    val createdBy: String?,
    val createdAtMillis: Long?,
    val actorAddress: String?,
    val targetAddress: String?,
    val groupMessageId: String?,
    val message: String?,
    val participants: List<String>,
    val raw: String,
    val avatarEmoji: String? = null,
    val avatarImageBase64: String? = null,
    val avatarUpdatedAtMillis: Long? = null,
    val avatarEventId: String? = null,
    val admissionRequestId: String? = null,
    val autoJoin: Boolean = false,
    val epochId: String? = null,
    val membershipVersion: Int? = null,
    val epochKeyBase64Url: String? = null
) {
    val isMessage: Boolean = type == "group_msg_v1"
    val isInvite: Boolean = type == "group_invite_v1" || type == "group_create_v1"
    val isMemberUpdate: Boolean = type == "group_member_update_v1" || type == "group_members_v1"
    val hasAvatarUpdate: Boolean = avatarUpdatedAtMillis != null || avatarEmoji != null || avatarImageBase64 != null
    /**
     * A member update that carries any avatar field counts as avatar metadata. Such an event is
     * then neither a message nor a system event.
     */
    val isAvatarMetadataOnly: Boolean = isMemberUpdate && hasAvatarUpdate
    /**
     * Unknown type strings also count as system events, because only messages and avatar metadata
     * are left out.
     */
    val isSystem: Boolean = !isMessage && !isAvatarMetadataOnly
}
