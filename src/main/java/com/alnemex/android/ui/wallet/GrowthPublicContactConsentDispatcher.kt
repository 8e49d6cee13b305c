/*
 * Decides whether a contact invite is sent at once or previewed first, and lets each invite id be
 * claimed for sending at most once per dispatcher. open asks the consent policy: Preview returns
 * without sending, while ImmediateLiveSend goes through sendOnce, as does confirm. dismiss claims
 * the id without sending, so later open or confirm calls return Ignored. The concurrent set of
 * consumed ids is the only shared state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2
import java.util.concurrent.ConcurrentHashMap

class GrowthPublicContactConsentDispatcher {
    /**
     * A concurrent set makes add atomic, so two overlapping calls for one id cannot both send.
     */
    private val consumedInviteIds = ConcurrentHashMap.newKeySet<String>()

    suspend fun open(
        directClaimEnabled: Boolean,
        invite: ContactInviteV2,
        send: suspend (ContactInviteV2) -> String,
    ): GrowthPublicContactDispatchOutcome = when (
        GrowthPublicContactConsentPolicy.resolve(directClaimEnabled, invite.mode)
    ) {
        GrowthPublicContactLinkDecision.Preview -> GrowthPublicContactDispatchOutcome.Preview
        GrowthPublicContactLinkDecision.ImmediateLiveSend -> sendOnce(invite, send)
    }

    suspend fun confirm(
        invite: ContactInviteV2,
        send: suspend (ContactInviteV2) -> String,
    ): GrowthPublicContactDispatchOutcome = sendOnce(invite, send)

    fun dismiss(invite: ContactInviteV2) {
        consumedInviteIds += invite.inviteId
    }

    private suspend fun sendOnce(
        invite: ContactInviteV2,
        send: suspend (ContactInviteV2) -> String,
    ): GrowthPublicContactDispatchOutcome {
        // add returns false if the id was already sent, is still in flight or was dismissed, and
        // then send is never called.
        if (!consumedInviteIds.add(invite.inviteId)) {
            return GrowthPublicContactDispatchOutcome.Ignored
        }
        return runCatching {
            val conversationId = send(invite)
            GrowthPublicContactDispatchOutcome.Sent(
                conversationId = conversationId,
                completion = ContactCreateCompletion.forInvite(invite),
            )
        }.getOrElse { throwable ->
            // Release the invite id so a failed send can be retried.
            consumedInviteIds.remove(invite.inviteId)
            throw throwable
        }
    }
}
