/*
 * Decides whether a wallet may rejoin a group and whether a join it manages should be blocked; all
 * comparisons trim and ignore case.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

object AlneMexGroupRejoinPolicy {
    private const val publicAlneMexGroupId = "kg2_alnemex_group_public_v1"

    fun canRejoin(
        groupId: String,
        joinMode: String?,
        createdBy: String?,
        walletAddress: String,
        participantRole: String?
    ): Boolean {
        val wallet = walletAddress.trim()
        if (wallet.isEmpty()) return false
        // One match is enough: the public group id, open-link mode, the wallet as creator, or an
        // owner or admin role; null fields fail their test.
        return groupId.trim().equals(publicAlneMexGroupId, ignoreCase = true) ||
            joinMode?.trim().equals(AlneMexGroupsV2JoinAdmissionMode.OpenLink.wireValue, ignoreCase = true) ||
            createdBy?.trim().equals(wallet, ignoreCase = true) ||
            participantRole?.trim().equals("owner", ignoreCase = true) ||
            participantRole?.trim().equals("admin", ignoreCase = true)
    }

    fun shouldBlockOwnManagedJoin(
        isManagedByWallet: Boolean,
        participantState: String?
    ): Boolean = isManagedByWallet && participantState?.trim().equals("joined", ignoreCase = true)
}
