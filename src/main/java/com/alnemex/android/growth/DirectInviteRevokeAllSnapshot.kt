package com.alnemex.android.growth

/**
 * Revoke-all operates only on the distinct revocable records captured in the
 * snapshot, capped at the maximum number of active invites.
 */
internal class DirectInviteRevokeAllSnapshot(
    val recordIds: List<String>
) {
    companion object {
        /**
         * Duplicates are dropped before the cap, so 23 ids with 2 repeats give 21 distinct ids and
         * the first 20 are kept.
         */
        fun capture(
            snapshot: DirectInviteSenderManagementSnapshot
        ): DirectInviteRevokeAllSnapshot =
            DirectInviteRevokeAllSnapshot(
                recordIds = snapshot.revocableRecordIds
                    .distinct()
                    .take(DirectInviteSenderManagementPolicy.maximumActiveInvites)
            )
    }
}
