/*
 * Models each step of the direct-invite dialog as one sealed state, so a when over it covers
 * sender creation, management, revocation and the claimant connect flow. The sender form states
 * keep the typed display name and recipient label, and SenderError adds a message to them. The
 * revoke and active states hold the SenderActive result they act on.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot

internal sealed interface GrowthDirectInviteDialogState {
    class SenderDisclosure(
        val displayName: String,
        val recipientLabel: String = "",
    ) : GrowthDirectInviteDialogState
    data object Revoked : GrowthDirectInviteDialogState
    class SenderError(
        val displayName: String,
        val recipientLabel: String,
        val message: String,
    ) : GrowthDirectInviteDialogState
    class Creating(
        val displayName: String,
        val recipientLabel: String,
    ) : GrowthDirectInviteDialogState
    class Active(val value: DirectInviteProductResult.SenderActive) : GrowthDirectInviteDialogState
    /**
     * Unlike the other states that carry data, this one is a data class. copy() can therefore
     * change the tab, the refreshing flag, the busy record ids, the notice or the revoke-all
     * confirmation while the snapshot stays the same.
     */
    data class Management(
        val snapshot: DirectInviteSenderManagementSnapshot,
        val selectedTab: GrowthDirectInviteManagementTab = GrowthDirectInviteManagementTab.Active,
        val refreshing: Boolean = false,
        val busyRecordIds: Set<String> = emptySet(),
        val notice: String? = null,
        val confirmRevokeAll: Boolean = false,
    ) : GrowthDirectInviteDialogState
    class Revoking(val value: DirectInviteProductResult.SenderActive) : GrowthDirectInviteDialogState
    class RevokeError(
        val value: DirectInviteProductResult.SenderActive,
        val message: String,
    ) : GrowthDirectInviteDialogState
    class ConnectDisclosure(
        val preview: DirectInviteProductResult.VerifiedPreview,
        val claimantDisplayName: String,
    ) : GrowthDirectInviteDialogState
    class Connecting(val ownerDisplayName: String) : GrowthDirectInviteDialogState
    /**
     * Keeps an optional verified preview next to the status message, and it is null unless one is
     * passed.
     */
    class ConnectStatus(
        val ownerDisplayName: String,
        val message: String,
        val resumeCapability: DirectInviteProductResult.VerifiedPreview? = null,
    ) : GrowthDirectInviteDialogState
}
