/*
 * Decides how an invite is routed based on an existing conversation or a pending outgoing request.
 * A non-Public invite always goes to dispatch. A Public invite checks three cases in order: open
 * an existing conversation, report a request that is already pending, or dispatch.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode

internal object ContactInviteExistingRoutePolicy {
    fun resolve(
        invite: ContactInviteV2,
        state: ContactInviteExistingRouteState,
    ): ContactInviteExistingRouteDecision =
        when {
            // Mode is checked first, so a Live invite dispatches even when a conversation is
            // already known.
            invite.mode != ContactInviteV2Mode.Public ->
                ContactInviteExistingRouteDecision.Dispatch

            state.conversationId != null ->
                ContactInviteExistingRouteDecision.OpenConversation

            // This case is reached only when there is no conversation, so a pending request never
            // overrides opening a conversation.
            state.hasPendingOutgoingRequest ->
                ContactInviteExistingRouteDecision.RequestAlreadyPending

            else ->
                ContactInviteExistingRouteDecision.Dispatch
        }

    fun shouldDispatchInvite(
        invite: ContactInviteV2,
        existingConversationId: String?,
    ): Boolean =
        when (invite.mode) {
            ContactInviteV2Mode.Public -> existingConversationId == null
            // Live invites are always dispatched, even when a conversation
            // already exists.
            ContactInviteV2Mode.Live -> true
        }

    /**
     * For a Public invite with a non-null conversation ID, shouldDispatchInvite is always false,
     * so the final check never changes the result.
     */
    fun canOpenExistingConversationWithoutDispatch(
        invite: ContactInviteV2,
        existingConversationId: String?,
    ): Boolean =
        invite.mode == ContactInviteV2Mode.Public &&
            existingConversationId != null &&
            !shouldDispatchInvite(invite, existingConversationId)

    /**
     * In Kotlin, && binds tighter than ||, so auto-accept alone gives true. Otherwise the invite
     * must be Live and have an existing conversation.
     */
    fun remainsConnectedAfterDispatch(
        invite: ContactInviteV2,
        existingConversationId: String?,
    ): Boolean =
        invite.allowsAutoAccept ||
            invite.mode == ContactInviteV2Mode.Live &&
            existingConversationId != null
}
