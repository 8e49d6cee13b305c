/*
 * Holds one sender invite as shown in management, with its action flags, and can turn itself into
 * an active-invite product result.
 */
package com.alnemex.android.growth

internal data class DirectInviteSenderManagementItem(
    val recordId: String,
    val recipientLabel: String?,
    val status: DirectInviteSenderManagementStatus,
    val url: String?,
    val expiresAtMillis: Long?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val canShare: Boolean,
    val canCopy: Boolean,
    val canRevoke: Boolean,
    val countsTowardActiveLimit: Boolean,
    internal val remoteIdentity: DirectInviteSenderRemoteIdentity?
) {
    /**
     * Returns null unless both the url and the expiry exist. needsRecovery is set when the status
     * is Revoking or Recovery.
     */
    fun asSenderActive(): DirectInviteProductResult.SenderActive? {
        val activeUrl = url ?: return null
        val expiry = expiresAtMillis ?: return null
        return DirectInviteProductResult.SenderActive(
            recordId = recordId,
            url = activeUrl,
            expiresAtMillis = expiry,
            needsRecovery = status == DirectInviteSenderManagementStatus.Revoking ||
                status == DirectInviteSenderManagementStatus.Recovery,
            recipientLabel = recipientLabel
        )
    }
}
