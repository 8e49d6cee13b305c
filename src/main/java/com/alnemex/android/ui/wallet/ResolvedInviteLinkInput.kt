/*
 * The sealed interface has exactly two cases, so a when over it can be exhaustive without an else
 * branch.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2

private sealed interface ResolvedInviteLinkInput {
    data class ContactInvite(
        val invite: ContactInviteV2
    ) : ResolvedInviteLinkInput

    /**
     * Keeps the raw input string alongside the code.
     */
    data class GroupJoin(
        val raw: String,
        val code: String
    ) : ResolvedInviteLinkInput
}
